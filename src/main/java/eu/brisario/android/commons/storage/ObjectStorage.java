/*
 * Provides a static save and load pair over app-private files, one file per key, using Java
 * serialization through buffered streams. load returns whatever object save wrote, so callers cast
 * it. Both methods close their stream in finally, so a failed write or read still releases the
 * file.
 */
package eu.brisario.android.commons.storage;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one Java-serialized object per key in a private file of the app, such as the last opened
 * folder under "objectFolder".
 */
public final class ObjectStorage {

    private ObjectStorage() {
    }

    /**
     * Writes the object under the key, replacing what was there. The object must be Serializable
     * (else a NotSerializableException is thrown).
     */
    public static void save(Context context, Object object, String key) throws IOException {
        // Without MODE_APPEND the file is truncated on open, so the old object is gone even if
        // writeObject then fails.
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE)));
        try {
            out.writeObject(object);
        } finally {
            // Closing also flushes the buffer; without it the serialized bytes might never reach
            // the file.
            out.close();
        }
    }

    /**
     * Reads the object saved under the key.
     *
     * @throws java.io.FileNotFoundException if nothing was saved under the key
     */
    public static Object load(Context context, String key) throws IOException, ClassNotFoundException {
        // The key is used as a file name in the app's files directory, so it must not contain a
        // path separator.
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(key)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
