package eu.brisario.iptc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.a.a.a.b.f.b.b;
import org.a.a.a.b.f.b.c;
import org.a.a.a.b.f.b.f;
import org.a.a.a.b.f.b.h;
import org.a.a.a.b.f.b.i;
import org.a.a.a.b.f.b.j;
import org.a.a.a.b.f.b.k;
import org.a.a.a.b.f.c_2;
import org.a.a.a.b.f.d_2;
import org.format.validator.d;
import org.format.validator.e;

public class IptcEditor {

	/**
	 * Decodes as UTF-8 when metadata.b().c() is true, else as ISO-8859-1. Returns null without
	 * metadata or a caption field.
	 */
	public static String readCaption( InputStream in ) throws IOException, d {
		c_2 parser = new c_2();
		HashMap<String, Object> params = new HashMap<String, Object>();
		d_2 metadata = parser.c( new org.a.a.a.a.a.d( in, null ), params );
		String result = null;
		if ( metadata != null ) {
			h hCaption = metadata.b().a( 2, b.CAPTION_ABSTRACT );
			if ( hCaption != null ) {
				result = metadata.b().c()
					? new String( hCaption.c(), "UTF-8" )
					: new String( hCaption.c(), "ISO-8859-1" );
			}
		}
		return result;
	}

	@SuppressWarnings( "unchecked" )
	public static void writeCaption( InputStream in, OutputStream out, String caption ) throws IOException, d, e {
		org.a.a.a.a.a.d jpegSource = new org.a.a.a.a.a.d( in, null );
		c_2 parser = new c_2();
		HashMap<String, Object> params = new HashMap<String, Object>();
		d_2 metadata = parser.c( jpegSource, params );

		List<c> directories = new ArrayList<c>();
		List<h> fields = new ArrayList<h>();
		boolean modelVersionPresent = false;
		boolean recordVersionPresent = false;
		if ( metadata != null ) {
			directories.addAll( metadata.b().b() );
			// The character set and caption fields are dropped so that exactly one of each is
			// added below. Existing version fields are kept and only added when absent.
			for ( h field : metadata.b().a() ) {
				i type = field.b();
				if ( type == f.CODED_CHARACTER_SET ) continue;
				if ( type == b.CAPTION_ABSTRACT ) continue;
				if ( type == f.MODEL_VERSION ) modelVersionPresent = true;
				if ( type == b.RECORD_VERSION ) recordVersionPresent = true;
				fields.add( field );
			}
		}
		// New fields are appended after the copied ones.
		if ( !modelVersionPresent ) {
			byte[] data = new byte[] { 0, 4 };
			h field = new h( 1, f.MODEL_VERSION, data );
			fields.add( field );
		}
		{
			// character set designation for UTF-8
			byte[] data = new byte[] { 27, 37, 71 };
			h field = new h( 1, f.CODED_CHARACTER_SET, data );
			fields.add( field );
		}
		if ( !recordVersionPresent ) {
			byte[] data = new byte[] { 0, 4 };
			h field = new h( 2, b.RECORD_VERSION, data );
			fields.add( field );
		}
		{
			// A null caption throws NullPointerException; an empty one writes a zero-length field.
			byte[] data = caption.getBytes( "UTF-8" );
			h field = new h( 2, b.CAPTION_ABSTRACT, data );
			fields.add( field );
		}
		// Directories from the parsed metadata pass through unchanged.
		k newMetadata = new k( fields, directories );
		j jpegMetadataWriter = new j();
		jpegMetadataWriter.a( jpegSource, out, newMetadata );
	}


	@SuppressWarnings( "unchecked" )
	public static void removeCaption( InputStream in, OutputStream out ) throws IOException, d, e {
		org.a.a.a.a.a.d jpegSource = new org.a.a.a.a.a.d( in, null );
		c_2 parser = new c_2();
		HashMap<String, Object> params = new HashMap<String, Object>();
		d_2 metadata = parser.c( jpegSource, params );

		List<c> directories = new ArrayList<c>();
		List<h> fields = new ArrayList<h>();
		if ( metadata != null ) {
			directories.addAll( metadata.b().b() );
			for ( h field : metadata.b().a() ) {
				i type = field.b();
				if ( type == b.CAPTION_ABSTRACT ) continue;
				fields.add( field );
			}
		}
		k newMetadata = new k( fields, directories );
		j jpegMetadataWriter = new j();
		jpegMetadataWriter.a( jpegSource, out, newMetadata );
	}

}
