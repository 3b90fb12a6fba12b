package eu.brisario.exif;

import com.b.a.c_2;
import com.b.b.g;
import com.b.c.c.d;
import com.b.c.c.i;
import com.b.c.c.n;
import com.b.c.d_2;
import com.b.c.e_2;

import eu.brisario.util.geo.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

public class ExifReader
 {

	/**
	 * Any parser exception becomes an IOException; a null parse result yields null.
	 */
	public static GeoPoint readLocation( InputStream in ) throws IOException
	{
		d_2 metadata = null;
		try{
			metadata = c_2.a( in );
		}catch(Exception e){
			throw new IOException(e);
		}
		if ( metadata == null ) {
			return null;
		}
		return extractLocation( metadata );
	}

	
	/**
	 * Returns the first non-null position found in gps, or null when none has one.
	 */
	public static GeoPoint extractLocation( d_2 metadata ){
		GeoPoint location = null;
		Collection<n> gps = metadata.a( n.class );
		if ( gps != null ) {
			for ( n gpsDir : gps ) {
				g position = gpsDir.e();
				if ( position != null ) {
					location = new GeoPoint( position.a(), position.b() );
					break;
				}
			}
		}
		return location;
	}


	/**
	 * A date from any directory in subIFDs wins over tag 306. Returns null when no directory has
	 * any of the three tags.
	 */
	public static Date extractDate( d_2 metadata, TimeZone timeZone ) {
		Date date = null;
		Collection<i> subIFDs = metadata.a( i.class );
		if ( subIFDs != null ) {
			for ( i directory : subIFDs ) {
				// original date/time, else digitized date/time
				date = directory.a( 36867, timeZone );
				if ( date == null ) {
					date = directory.a( 36868, timeZone );
				}
				if ( date != null ) {
					return date;
				}
			}
		}
		Collection<d> ifds = metadata.a( d.class );
		if ( ifds != null ) {
			for ( d directory : ifds ) {
				// date/time
				date = directory.a( 306, timeZone );
				if ( date != null ) {
					break;
				}
			}
		}
		return date;
	}

	/**
	 * Returns the first value that b(274) yields without throwing e_2, or null when none does.
	 */
	public static Integer readOrientation( InputStream in ) throws IOException {

		d_2 metadata = null;
		try {
			metadata = c_2.a( in );
		} catch( Exception e ) {
			throw new IOException(e);
		}

		if ( metadata == null ) {
			return null;
		}

		Collection<d> ifds = metadata.a( d.class );
		if ( ifds != null ) {
			for ( d directory : ifds ) {
				try{
					// orientation tag
					return directory.b( 274 );
				}catch(e_2 e){
					// try the next directory
				}
			}
		}
		return null;
	}

}
