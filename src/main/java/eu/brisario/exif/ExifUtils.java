/*
 * Small text helpers: trimming to a length, formatting distances in metres or miles with fewer
 * decimals as the value grows, a length-prefixed UTF-8 string format for data streams, and the
 * length of a shared string prefix. writeString and readString share one byte layout and must be
 * paired.
 */
package eu.brisario.exif;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;

public class ExifUtils {

	private static final Charset UTF8 = Charset.forName( "UTF-8" );

	
	public static String truncate( String text, int maxLength ) {
		// Trims first, so the limit counts characters after outer whitespace is removed. A null
		// text throws NullPointerException.
		String result = text.trim();
		if ( result.length() > maxLength ) {
			result = result.substring( 0, maxLength );
		}
		return result;
	}


	public static String formatMetres( double v ) {
		// NaN yields "?".
		String result = "?";
		if ( !new Double( v ).isNaN() ) {
			if ( v < 1000 ) {
				// The int cast truncates rather than rounds, so 999.9 gives "999 m".
				result = ((int)v) + " m";
			} else if ( v < 100000 ) {
				DecimalFormat f = new DecimalFormat( "#0.0" );
				// One decimal place in kilometres, using the default locale's separator: 12345
				// gives "12.3 km". From 100000 upward the decimal is dropped.
				result = f.format( v / 1000.0 ) + " km";
			} else {
				DecimalFormat f = new DecimalFormat( "#0" );
				result = f.format( v / 1000.0 ) + " km";
			}
		}
		return result;
	}
	
	public static String formatMiles( double v ) {
		String result = "?";
		if ( !new Double( v ).isNaN() ) {
			// Decimals drop from three to none as the value crosses 10, 100 and 1000, so 5.25
			// gives "5.250 miles".
			if ( v < 10 ) {
				DecimalFormat f = new DecimalFormat( "#0.000" );
				result = f.format( v ) + " miles";
			} else if ( v < 100 ) {
				DecimalFormat f = new DecimalFormat( "#0.00" );
				result = f.format( v ) + " miles";
			} else if ( v < 1000 ) {
				DecimalFormat f = new DecimalFormat( "#0.0" );
				result = f.format( v ) + " miles";
			} else {
				DecimalFormat f = new DecimalFormat( "#0" );
				result = f.format( v ) + " miles";
			}
		}
		return result;
	}


	// writes the UTF-8 bytes prefixed by their length as a short
	public static void writeString( DataOutputStream out, String string ) throws IOException {
		byte[] bytes = string.getBytes( UTF8 );
		// The prefix is the byte count, not the character count, because readString uses it to
		// size its buffer.
		out.writeShort( bytes.length );
		out.write( bytes );
	}

	public static String readString( DataInputStream in ) throws IOException {
		byte[] bytes = new byte[in.readShort()];
		// readFully waits for the whole buffer and throws EOFException if the stream ends first.
		in.readFully( bytes );
		return new String( bytes, UTF8 );
	}

	public static int commonPrefixLength( String s1, String s2 ) {
		int index = 0;
		// Stops at the first differing char or at the end of the shorter string, so "photo" and
		// "phone" give 3.
		while( index < s1.length() && index < s2.length() && s1.charAt( index ) == s2.charAt( index ) ) {
			index++;
		}
		return index;
	}

}
