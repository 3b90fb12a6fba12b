/*
 * Turns a Serializable object graph into Java serialization bytes, returning null when writing
 * fails, such as for a reachable field that is not serializable.
 */
package eu.brisario.android.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

	public static byte[] serialize(Serializable obj) {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    ObjectOutputStream out = null;
	    try {
	      out = new ObjectOutputStream(bos);
	      out.writeObject(obj);
	    } catch (IOException e) {
	      return null;
	    } finally {
	      if (out != null) {
				try {
					// Closing flushes buffered data into bos, and the finally block runs before
					// toByteArray, so the returned bytes are complete.
					out.close();
				} catch (IOException ex) {
				}
			}
	    }
	    return bos.toByteArray();
	}	
}
