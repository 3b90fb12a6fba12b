/*
 * Copies a DocumentFile to a local File in 8192-byte chunks and reports to a CopyCallback. It
 * calls onCopyStart with the source size, onCopyProgress with the running total after each write,
 * and onCopyFinish with whether any progress call returned false. On a failure after the input is
 * opened, the streams opened so far are closed and the exception is rethrown, so onCopyFinish is
 * not called.
 */
package biz.pelterix.android.commons.video;

import eu.brisario.android.commons.files.DocumentFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCopier {
    
    public static void copy(DocumentFile src, File dest, CopyCallback callback) throws IOException {
        boolean cancelled = false;
        final long srcSize = src.getSize();
        InputStream in = new BufferedInputStream(src.openInputStream());
        FileOutputStream out;
        try {
            out = new FileOutputStream(dest);
        } catch (FileNotFoundException e) {
            try {
                in.close();
            } catch (IOException e1) {}
            throw e;
        }
        
        long bytesCopied = 0;
        callback.onCopyStart(srcSize);
        int bytesRead;
        // Runs until read returns -1; a false from onCopyProgress only marks the result, and the
        // copy still reads to the end.
        do {
            byte[] data = new byte[8192];
            try {
                bytesRead = in.read(data);
            } catch(IOException e) {
                try {
                    in.close();
                } catch (IOException e1) {}
                try {
                    out.close();
                } catch (IOException e1) {}
                throw e;
            }
            if(bytesRead > 0) {
                bytesCopied += bytesRead;
                try {
                    out.write(data, 0, bytesRead);
                } catch(IOException e) {
                    try {
                        in.close();
                    } catch (IOException e1) {}
                    try {
                        out.close();
                    } catch (IOException e1) {}
                    throw e;
                }
                if(!callback.onCopyProgress(bytesCopied)) {
                    cancelled = true;
                }
            }
        } while(bytesRead >= 0);
        // Input is closed first; if that fails, the output is still closed before rethrowing.
        try {
            in.close();
        } catch (IOException e) {
            try {
                out.close();
            } catch (IOException e1) {}
            throw e;
        }
        out.close();
        
        callback.onCopyFinish(cancelled);
    }
    

}
