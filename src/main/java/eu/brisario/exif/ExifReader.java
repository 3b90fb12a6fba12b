/*
 * Pulls a GPS position, a capture date and an orientation value out of image metadata read with
 * the metadata-extractor library. readLocation and readOrientation parse a stream themselves,
 * while extractLocation and extractDate work on Metadata the caller has already parsed. Each
 * lookup walks the matching directories in the order the library returns them and keeps the first
 * usable value.
 */
package eu.brisario.exif;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import eu.brisario.commons.geo.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

public class ExifReader
 {

	public static GeoPoint readLocation( InputStream in ) throws IOException
	{
		Metadata metadata = null;
		try{
			metadata = ImageMetadataReader.readMetadata( in );
		}catch(Exception e){
			// Any failure, including unchecked ones from the library, reaches the caller as an
			// IOException that carries the original cause.
			throw new IOException(e);
		}
		if ( metadata == null ) {
			return null;
		}
		return extractLocation( metadata );
	}

	
	public static GeoPoint extractLocation( Metadata metadata ){
		GeoPoint location = null;
		// Directories whose getGeoLocation returns null are skipped, and only the first one that
		// yields a position counts.
		Collection<GpsDirectory> gps = metadata.getDirectoriesOfType( GpsDirectory.class );
		if ( gps != null ) {
			for ( GpsDirectory gpsDir : gps ) {
				GeoLocation position = gpsDir.getGeoLocation();
				if ( position != null ) {
					location = new GeoPoint( position.getLatitude(), position.getLongitude() );
					break;
				}
			}
		}
		// Stays null when no GPS directory gives a position.
		return location;
	}


	/**
	 * Prefers the sub-IFD original or digitized time over the IFD0 date/time. The time zone is
	 * passed to the library to interpret the stored date strings.
	 */
	public static Date extractDate( Metadata metadata, TimeZone timeZone ) {
		Date date = null;
		Collection<ExifSubIFDDirectory> subIFDs = metadata.getDirectoriesOfType( ExifSubIFDDirectory.class );
		if ( subIFDs != null ) {
			for ( ExifSubIFDDirectory directory : subIFDs ) {
				// original date/time, else digitized date/time
				date = directory.getDate( ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL, timeZone );
				if ( date == null ) {
					date = directory.getDate( ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED, timeZone );
				}
				if ( date != null ) {
					// Returning here keeps a later IFD0 value from replacing a sub-IFD date.
					return date;
				}
			}
		}
		Collection<ExifIFD0Directory> ifds = metadata.getDirectoriesOfType( ExifIFD0Directory.class );
		if ( ifds != null ) {
			for ( ExifIFD0Directory directory : ifds ) {
				// date/time
				date = directory.getDate( ExifIFD0Directory.TAG_DATETIME, timeZone );
				if ( date != null ) {
					break;
				}
			}
		}
		// Null when neither directory type holds a date.
		return date;
	}

	/**
	 * Returns the first value that getInt(274) yields without throwing MetadataException, or null when none does.
	 */
	public static Integer readOrientation( InputStream in ) throws IOException {

		Metadata metadata = null;
		try {
			metadata = ImageMetadataReader.readMetadata( in );
		} catch( Exception e ) {
			throw new IOException(e);
		}

		if ( metadata == null ) {
			return null;
		}

		// getInt throws MetadataException when it cannot give an int, so the loop moves to the
		// next directory. Null comes back only after every IFD0 directory has failed.
		Collection<ExifIFD0Directory> ifds = metadata.getDirectoriesOfType( ExifIFD0Directory.class );
		if ( ifds != null ) {
			for ( ExifIFD0Directory directory : ifds ) {
				try{
					// orientation tag
					return directory.getInt( ExifIFD0Directory.TAG_ORIENTATION );
				}catch(MetadataException e){
					// try the next directory
				}
			}
		}
		return null;
	}

}
