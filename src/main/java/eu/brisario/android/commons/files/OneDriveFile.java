package eu.brisario.android.commons.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.d.a.d.r;
import com.d.a.f.v;

import eu.brisario.android.commons.storage.OneDriveAuth;
import eu.brisario.android.commons.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Document file whose path is passed to the OneDrive client as is. When OneDriveAuth.getClient
 * returns null, delete does nothing and the other remote calls throw IOException. Client
 * exceptions are wrapped in IOException.
 */
public class OneDriveFile implements DocumentFile {

    private final Uri uri;

    public OneDriveFile(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void delete() {
        com.d.a.d.l client = OneDriveAuth.getClient();
        if (client != null) {
            // Does nothing at all when no client is available.
            client.b_().a().a(uri.getPath()).a().b();
        }
    }

    @Override
    public String getName() {
        return uri.getLastPathSegment();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        com.d.a.d.l client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        try {
            return client.b_().a().a(uri.getPath()).d().a().a();
        } catch (com.d.a.c.b e) {
            throw new IOException(e);
        }
    }

    @Override
    public long getSize() throws IOException {
        com.d.a.d.l client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        List<com.d.a.h.b> options = new LinkedList<com.d.a.h.b>();
        // Asks only for the size property; the other fields of the result are unset.
        options.add(new com.d.a.h.c("select", "size"));
        r file;
        try {
            file = client.b_().a().a(uri.getPath()).a(options).a();
        } catch (com.d.a.c.b e) {
            throw new IOException(e);
        }
        return file.c;
    }

    @Override
    public long getLastModified() throws IOException {
        com.d.a.d.l client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        List<com.d.a.h.b> options = new LinkedList<com.d.a.h.b>();
        options.add(new com.d.a.h.c("select", "lastModifiedDateTime"));
        r file;
        try {
            file = client.b_().a().a(uri.getPath()).a(options).a();
        } catch (com.d.a.c.b e) {
            throw new IOException(e);
        }
        return file.a.getTimeInMillis();
    }

    @Override
    public void copyFromFile(File src) throws IOException {
        com.d.a.d.l client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        // The whole file is held in one byte array before upload, so memory use grows with file
        // size.
        byte[] content = org.a.a.a.c.b.a(src);
        client.b_().a().a(uri.getPath()).d().a().a(content);
    }

    @Override
    public void copyFromStream(InputStream in) throws IOException {
        com.d.a.d.l client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        // As in copyFromFile, the full stream is buffered in memory, and it is not closed here.
        byte[] content = org.a.a.a.c.b.a(in);
        client.b_().a().a(uri.getPath()).d().a().a(content);
    }

    @Override
    public String getMimeType() {
        return MimeTypes.getMimeType(UriUtils.getFileExtension(uri.toString()));
    }

    @Override
    public boolean exists() throws IOException {
        com.d.a.d.l client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        List<com.d.a.h.b> options = new LinkedList<com.d.a.h.b>();
        options.add(new com.d.a.h.c("select", "file"));
        r file;
        try {
            file = client.b_().a().a(uri.getPath()).a(options).a();
        } catch (v e) {
            // Only the ItemNotFound error maps to false; any other service error is rethrown as
            // IOException.
            if (e.b().a(com.d.a.c.f.ItemNotFound)) {
                return false;
            }
            throw new IOException(e);
        } catch (com.d.a.c.b e) {
            throw new IOException(e);
        }

        // True only when field d is set in the selected response.
        if (file.d != null) {
            return true;
        }
        return false;
    }

    @Override
    public Uri renameTo(String dest) throws IOException {
        com.d.a.d.l client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        r item = new r();
        // Only field b is set to the new name before sending.
        item.b = dest;

        r uploadedItem;
        try {
            uploadedItem = client.b_().a().a(uri.getPath()).a().a(item);
        } catch (com.d.a.c.b e) {
            throw new IOException(e);
        }
        if (uploadedItem == null) {
            throw new IOException("Rename failed.");
        }

        // The returned URI keeps scheme and authority, with the last path segment replaced by
        // dest.
        return new Uri.Builder()
                .scheme(uri.getScheme())
                .encodedAuthority(uri.getEncodedAuthority())
                .path(UriUtils.replaceLastSegment(uri.getPath(), dest))
                .build();
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor() throws IOException {
        throw new IOException("File descriptor not supported.");
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    // Only sub-folders are returned; results are fetched page by page.
    @Override
    public List<DocumentFile> listFiles() throws IOException {
        com.d.a.d.l client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        List<com.d.a.h.b> options = new LinkedList<com.d.a.h.b>();
        // The server is asked to filter to folders, yet children with a null e are still skipped
        // below.
        options.add(new com.d.a.h.c("filter", "folder ne null"));
        options.add(new com.d.a.h.c("select", "name,folder"));
        com.d.a.d.e children = client.b_().a().a(uri.getPath()).b().a(options).a();
        List<DocumentFile> fileList = new ArrayList<>();
        while (true) {
            for (r child : (List<r>) children.b()) {
                if (child.e == null) {
                    continue;
                }
                String parentUri = uri.toString();
                if (parentUri.charAt(parentUri.length() - 1) != '/') {
                    parentUri = parentUri + "/";
                }
                // The child name is appended to the URI string and parsed, not added through
                // appendPath.
                fileList.add(new OneDriveFile(Uri.parse(parentUri + child.b)));
            }
            com.d.a.d.g nextPage = (com.d.a.d.g) children.a();
            // A null next page ends paging; otherwise the loop fetches and scans the next batch.
            if (nextPage == null) {
                break;
            }
            children = nextPage.a().a();
        }
        return fileList;
    }

    @Override
    public List<DocumentFile> getParentFile() {
        List<DocumentFile> parentFileList = new ArrayList<>();
        String path = uri.getPath();
        // Drops a trailing slash so "/a/b/" and "/a/b" both give parent "/a".
        if (path.charAt(path.length() - 1) == '/') {
            path = path.substring(0, path.length() - 1);
        }
        int ix = path.lastIndexOf('/');
        if (ix != -1) {
            String parentPath = path.substring(0, ix);
            // The scheme is fixed to "onedrv"; path() takes the decoded path and encodes it again.
            Uri parentUri = new Uri.Builder()
                    .scheme("onedrv")
                    .encodedAuthority(uri.getEncodedAuthority())
                    .path(parentPath)
                    .build();
            parentFileList.add(new OneDriveFile(parentUri));
        }
        return parentFileList;
    }

    @Override
    public void createDirectory(String name) throws IOException {
        com.d.a.d.l client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        r item = new r();
        item.b = name;
        // Besides the name in b, a new com.d.a.d.c is set in e; listFiles skips children whose e
        // is null.
        item.e = new com.d.a.d.c();

        client.b_().a().a(uri.getPath()).b().a().a(item);
    }

    @Override
    public String getRootUri() {
        return "onedrv://" + uri.getEncodedAuthority() + "/";
    }

}
