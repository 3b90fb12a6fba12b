package eu.brisario.iptc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.bytesource.ByteSourceInputStream;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcType;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;

public class IptcEditor {

	/**
	 * Decodes as UTF-8 when the bytes are UTF-8, else as ISO-8859-1. Returns null without metadata
	 * or a caption field.
	 */
	public static String readCaption( InputStream in ) throws IOException, ImageReadException {
		JpegImageParser parser = new JpegImageParser();
		HashMap<String, Object> params = new HashMap<String, Object>();
		JpegPhotoshopMetadata metadata = parser.getPhotoshopMetadata( new ByteSourceInputStream( in, null ), params );
		String result = null;
		if ( metadata != null ) {
			for ( IptcRecord field : metadata.photoshopApp13Data.getRecords() ) {
				if ( field.iptcType == IptcTypes.CAPTION_ABSTRACT ) {
					// The library hands the bytes over as ISO-8859-1; UTF-8 bytes (as writeCaption
					// stores them) are decoded as UTF-8, anything else stays ISO-8859-1.
					byte[] bytes = field.getValue().getBytes( StandardCharsets.ISO_8859_1 );
					try {
						result = StandardCharsets.UTF_8.newDecoder().decode( ByteBuffer.wrap( bytes ) ).toString();
					} catch ( CharacterCodingException e ) {
						result = field.getValue();
					}
					break;
				}
			}
		}
		return result;
	}

	@SuppressWarnings( "unchecked" )
	public static void writeCaption( InputStream in, OutputStream out, String caption ) throws IOException, ImageReadException, ImageWriteException {
		ByteSourceInputStream jpegSource = new ByteSourceInputStream( in, null );
		JpegImageParser parser = new JpegImageParser();
		HashMap<String, Object> params = new HashMap<String, Object>();
		JpegPhotoshopMetadata metadata = parser.getPhotoshopMetadata( jpegSource, params );

		List<IptcBlock> directories = new ArrayList<IptcBlock>();
		List<IptcRecord> fields = new ArrayList<IptcRecord>();
		boolean recordVersionPresent = false;
		if ( metadata != null ) {
			directories.addAll( metadata.photoshopApp13Data.getRawBlocks() );
			// The caption field is dropped so that exactly one is added below. An existing record
			// version field is kept and only added when absent.
			for ( IptcRecord field : metadata.photoshopApp13Data.getRecords() ) {
				IptcType type = field.iptcType;
				if ( type == IptcTypes.CAPTION_ABSTRACT ) continue;
				if ( type == IptcTypes.RECORD_VERSION ) recordVersionPresent = true;
				fields.add( field );
			}
		}
		// New fields are appended after the copied ones. The envelope record (1:00, 1:90) has no
		// IptcType in the library; its IPTC writer sets the character set where it supports one.
		if ( !recordVersionPresent ) {
			byte[] data = new byte[] { 0, 4 };
			IptcRecord field = new IptcRecord( IptcTypes.RECORD_VERSION, new String( data, "ISO-8859-1" ) );
			fields.add( field );
		}
		{
			// A null caption throws NullPointerException; an empty one writes a zero-length field.
			// The library writes each character as one ISO-8859-1 byte, so the UTF-8 bytes are
			// handed over in that form.
			IptcRecord field = new IptcRecord( IptcTypes.CAPTION_ABSTRACT, new String( caption.getBytes( "UTF-8" ), "ISO-8859-1" ) );
			fields.add( field );
		}
		// Directories from the parsed metadata pass through unchanged.
		PhotoshopApp13Data newMetadata = new PhotoshopApp13Data( fields, directories );
		JpegIptcRewriter jpegMetadataWriter = new JpegIptcRewriter();
		jpegMetadataWriter.writeIPTC( jpegSource, out, newMetadata );
	}


	@SuppressWarnings( "unchecked" )
	public static void removeCaption( InputStream in, OutputStream out ) throws IOException, ImageReadException, ImageWriteException {
		ByteSourceInputStream jpegSource = new ByteSourceInputStream( in, null );
		JpegImageParser parser = new JpegImageParser();
		HashMap<String, Object> params = new HashMap<String, Object>();
		JpegPhotoshopMetadata metadata = parser.getPhotoshopMetadata( jpegSource, params );

		List<IptcBlock> directories = new ArrayList<IptcBlock>();
		List<IptcRecord> fields = new ArrayList<IptcRecord>();
		if ( metadata != null ) {
			directories.addAll( metadata.photoshopApp13Data.getRawBlocks() );
			for ( IptcRecord field : metadata.photoshopApp13Data.getRecords() ) {
				IptcType type = field.iptcType;
				if ( type == IptcTypes.CAPTION_ABSTRACT ) continue;
				fields.add( field );
			}
		}
		PhotoshopApp13Data newMetadata = new PhotoshopApp13Data( fields, directories );
		JpegIptcRewriter jpegMetadataWriter = new JpegIptcRewriter();
		jpegMetadataWriter.writeIPTC( jpegSource, out, newMetadata );
	}

}
