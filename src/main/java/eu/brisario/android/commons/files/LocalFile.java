/*
 * Wraps a local file URI. A java.io.File built from the URI's path serves metadata, listing,
 * renaming, deletion and directory creation, while content streams and file descriptors are opened
 * through the ContentResolver with the URI itself. No network client or account is involved, and
 * most methods map onto a single File or ContentResolver call.
 */
package eu.brisario.android.commons.files;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import eu.brisario.android.commons.util.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalFile implements DocumentFile {

    private final Context context;
    private final File file;
    private final Uri uri;

    public LocalFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
        // The URI's decoded path becomes the File. Both are kept so that path operations and
        // resolver operations address the same file.
        file = new File(uri.getPath());
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor() throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        // The descriptor is opened read-only, whereas the remote implementations refuse
        // descriptors altogether.
        return contentResolver.openFileDescriptor(uri, "r");
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    // Only sub-directories are returned.
    @Override
    public List<DocumentFile> listFiles() {
        File[] files = file.listFiles();
        List<DocumentFile> localFiles;
        // File.listFiles returns null when this is not a readable directory. That null is passed
        // on rather than turned into an empty list, so callers must handle both null and empty.
        if (files == null) {
            localFiles = null;
        } else {
            localFiles = new ArrayList<DocumentFile>();
            for (File file: files) {
                if (file.isDirectory()) {
                    localFiles.add(new LocalFile(context, Uri.fromFile(file)));
                }
            }
        }
        return localFiles;
    }

    @Override
    public List<DocumentFile> getParentFile() {
        File parentFile = file.getParentFile();
        List<DocumentFile> parentDocumentFile;
        // At the filesystem root there is no parent and null is returned, whereas the FTP and
        // OneDrive versions return an empty list.
        if (parentFile == null) {
            parentDocumentFile = null;
        } else {
            parentDocumentFile = new ArrayList<>(1);
            parentDocumentFile.add(new LocalFile(context, Uri.fromFile(parentFile)));
        }
        return parentDocumentFile;
    }

    @Override
    public void createDirectory(String name) {
        File newFile = new File(file, name);
        newFile.mkdir();
    }

    @Override
    public String getRootUri() {
        // No root URI is defined for local files, so callers receive null.
        return null;
    }

    @Override
    public void delete() {
        file.delete();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    public long getSize() {
        // File.length gives 0 for a missing file, and File.lastModified below does the same, so
        // neither method throws.
        return file.length();
    }

    @Override
    public long getLastModified() {
        return file.lastModified();
    }

    @Override
    public void copyFromFile(File src) throws IOException {
        // "wt": plain "w" does not truncate, and a shorter new content would keep the old tail.
        // Both streams are closed after the copy, and in also when out fails to open;
        // copyFromStream, by contrast, closes only out.
        try (InputStream i = new FileInputStream(src); OutputStream o = context.getContentResolver().openOutputStream(uri, "wt")) {
            org.apache.commons.io.IOUtils.copy(i, o);
        }
    }

    @Override
    public void copyFromStream(InputStream in) throws IOException {
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        try {
            org.apache.commons.io.IOUtils.copy(in, out);
        } finally {
            out.close();
        }
    }

    @Override
    public String getMimeType() {
        return MimeTypes.getMimeType(UriUtils.getFileExtension(uri.toString()));
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public Uri renameTo(String name) throws IOException {
        // The new name is placed in the same parent directory, and the file URI of that new path
        // is returned; this object keeps referring to the old path.
        File dest = new File(file.getParent(), name);
        if (!file.renameTo(dest)) {
            throw new IOException("Rename failed.");
        }
        return Uri.fromFile(dest);
    }

}
