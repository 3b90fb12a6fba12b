/*
 * Common file interface over different storage backends, addressed by Uri; ContentDocumentFile and
 * DropboxDocumentFile implement it. Most methods declare IOException, which the Dropbox
 * implementation uses to wrap its API errors.
 */
package eu.brisario.android.commons.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface DocumentFile {

    public ParcelFileDescriptor openFileDescriptor() throws IOException;

    public Uri getUri();
    
    public void delete() throws FileNotFoundException;

    public String getName() throws IOException;

    public InputStream openInputStream() throws IOException;

    public long getSize() throws IOException;

    public long getLastModified() throws IOException;

    public void copyFromFile(File file) throws IOException;

    public void copyFromStream(InputStream stream) throws IOException;

    public String getMimeType() throws IOException;

    public boolean exists() throws IOException;

    public Uri renameTo(String name) throws IOException;
    
    /**
     * Both implementations return only subfolders, not files.
     */
    public List<DocumentFile> listFiles() throws IOException;
    
    public String getRootUri();
    
    /**
     * Holds zero or one element; an empty list means no parent was found.
     */
    public List<DocumentFile> getParentFile() throws IOException;

    public void createDirectory(String name) throws IOException;
}
