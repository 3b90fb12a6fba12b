/*
 * Exposes one path on an FTP server through the DocumentFile operations, addressed by an ftp URI
 * whose authority names the server and whose path names the remote file or directory. Each remote
 * method takes a client from FtpClients.connect for this URI, issues one FTP command on
 * uri.getPath(), and calls FtpClients.release(uri) in a finally block, so every connect that
 * returned is followed by a release. Size, timestamp and existence all come from a LIST of the
 * path that is expected to yield exactly one entry. Content reads go to FtpInputStream, and child
 * and parent objects are new FtpFile instances over URIs built from this one.
 */
package eu.brisario.android.commons.files;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import eu.brisario.android.commons.ftp.FtpClients;
import eu.brisario.android.commons.ftp.FtpInputStream;
import eu.brisario.android.commons.util.UriUtils;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FtpFile implements DocumentFile {

    private final Context context;
    private final Uri uri;

    public FtpFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public void delete() {
        try {
            FTPClient ftpClient = FtpClients.connect(context, uri);
            try {
                ftpClient.deleteFile(uri.getPath());
            } finally {
                FtpClients.release(uri);
            }
        } catch (IOException e) {}
    }

    @Override
    public String getName() {
        // The name is the URI's last decoded segment, so no server call is made; a trailing slash
        // still yields the directory name because Uri skips empty segments.
        return uri.getLastPathSegment();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new FtpInputStream(context, uri);
    }

    /**
     * Same as openInputStream, except that start is handed to FtpInputStream as an extra argument.
     */
    public InputStream openRange(long start) throws IOException {
        return new FtpInputStream(context, uri, start);
    }

    @Override
    public long getSize() throws IOException {
        FTPClient ftpClient = FtpClients.connect(context, uri);
        FTPFile[] ftpFiles;
        try {
            // For a plain file the listing holds just that file's entry, so its length is 1; a
            // missing path, or a directory listing several entries, falls through to the exception
            // below.
            ftpFiles = ftpClient.listFiles(uri.getPath());
        } finally {
            FtpClients.release(uri);
        }
        if (ftpFiles == null || ftpFiles.length != 1) {
            throw new IOException("Error getting file length.");
        }
        return ftpFiles[0].getSize();
    }

    @Override
    public long getLastModified() throws IOException {
        FTPClient ftpClient = FtpClients.connect(context, uri);
        String path = uri.getPath();
        FTPFile[] ftpFiles;
        try {
            // Follows the same single-entry rule as getSize; the entry's Calendar timestamp
            // becomes epoch milliseconds.
            ftpFiles = ftpClient.listFiles(path);
        } finally {
            FtpClients.release(uri);
        }
        if (ftpFiles == null || ftpFiles.length != 1) {
            throw new IOException("Error getting timestamp.");
        }
        return ftpFiles[0].getTimestamp().getTimeInMillis();
    }

    @Override
    public void copyFromFile(File file) throws IOException {
        // The client is taken before the local file is opened, so a missing local file has to
        // release it in the catch below, since the later finally block is not yet entered.
        FTPClient ftpClient = FtpClients.connect(context, uri);
        InputStream in;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            FtpClients.release(uri);
            throw e;
        }
        try {
            // storeFile returns false on a negative server reply, and that is turned into an
            // IOException carrying the server's reply text.
            if (!ftpClient.storeFile(uri.getPath(), in)) {
                throw new IOException("Error storing file. " + ftpClient.getReplyString());
            }
        } finally {
            // On success and on failure alike, the client is released and then the local stream is
            // closed.
            FtpClients.release(uri);
            in.close();
        }
    }

    @Override
    public void copyFromStream(InputStream in) throws IOException {
        // storeFile reads the caller's stream to its end and leaves it open, so closing it stays
        // with the caller.
        FTPClient ftpClient = FtpClients.connect(context, uri);
        try {
            if (!ftpClient.storeFile(uri.getPath(), in)) {
                throw new IOException("Error storing file. " + ftpClient.getReplyString());
            }
        } finally {
            FtpClients.release(uri);
        }
    }

    @Override
    public String getMimeType() {
        // The MIME type comes from the URI's file extension alone, with no server call.
        return MimeTypes.getMimeType(UriUtils.getFileExtension(uri.toString()));
    }

    @Override
    public boolean exists() throws IOException {
        FTPClient ftpClient = FtpClients.connect(context, uri);
        FTPFile[] ftpFiles;
        try {
            ftpFiles = ftpClient.listFiles(uri.getPath());
        } finally {
            FtpClients.release(uri);
        }
        // An absent path gives false here. So does a directory whose listing holds more than one
        // entry, because only a length of exactly 1 counts.
        if (ftpFiles == null || ftpFiles.length != 1) {
            return false;
        }
        return true;
    }

    @Override
    public Uri renameTo(String dest) throws IOException {
        FTPClient ftpClient =  FtpClients.connect(context, uri);
        String src = uri.getPath();
        // The trailing slash is cut so that, for example, '/docs/old/' reaches
        // UriUtils.replaceLastSegment as '/docs/old'.
        if (src.endsWith("/")) {
            src = src.substring(0, src.length() - 1);
        }
        dest = UriUtils.replaceLastSegment(src, dest);
        boolean renamed;
        try {
            // rename takes full server paths for both source and destination, and the client is
            // released before the result is checked.
            renamed = ftpClient.rename(src, dest);
        } finally {
            FtpClients.release(uri);
        }
        if (!renamed) {
            throw new IOException("Error renaming file.");
        }
        // The new URI keeps this scheme and authority and takes the destination as a decoded path,
        // which Uri.Builder.path encodes.
        return new Uri.Builder()
                .scheme(uri.getScheme())
                .encodedAuthority(uri.getEncodedAuthority())
                .path(dest)
                .build();
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor() throws IOException {
        // This always fails, because content is reachable only as a stream.
        throw new IOException("File descriptor not supported.");
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    // Only sub-directories are returned.
    @Override
    public List<DocumentFile> listFiles() throws IOException {
        List<DocumentFile> fileList = new ArrayList<>();

        FTPClient ftpClient = FtpClients.connect(context, uri);
        FTPFile[] ftpFiles;
        try {
            ftpFiles = ftpClient.listFiles(uri.getPath());
        } finally {
            FtpClients.release(uri);
        }
        for (FTPFile ftpFile : ftpFiles) {
            if (!ftpFile.isDirectory()) {
                continue;
            }
            // The child URI keeps the parent's encoded path and appends the entry name through
            // appendPath, which encodes it; the scheme is fixed to ftp.
            Uri fileUri = new Uri.Builder()
                    .scheme("ftp")
                    .encodedAuthority(uri.getEncodedAuthority())
                    .encodedPath(uri.getEncodedPath())
                    .appendPath(ftpFile.getName())
                    .build();
            fileList.add(new FtpFile(context, fileUri));
        }

        return fileList;
    }

    @Override
    public List<DocumentFile> getParentFile() {
        List<DocumentFile> parentFileList = new ArrayList<>();
        // The parent is worked out from the path string with no server call. For example,
        // '/pub/docs/' is cut to '/pub/docs', whose last slash is at index 4, giving parent
        // '/pub'; '/pub' gives an empty parent path, and a path without a slash gives an empty
        // list.
        String path = uri.getEncodedPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int ix = path.lastIndexOf('/');
        if (ix != -1) {
            String parentPath = path.substring(0, ix);
            Uri parentUri = new Uri.Builder()
                    .scheme("ftp")
                    .encodedAuthority(uri.getEncodedAuthority())
                    .encodedPath(parentPath)
                    .build();
            parentFileList.add(new FtpFile(context, parentUri));
        }
        return parentFileList;
    }

    @Override
    public void createDirectory(String name) throws IOException {
        FTPClient ftpClient = FtpClients.connect(context, uri);
        String path = uri.getPath();
        // The join always uses exactly one slash: both '/pub/' and '/pub' with 'new' give
        // '/pub/new'.
        if (path.endsWith("/")) {
            path = path + name;
        } else {
            path = path + "/" + name;
        }
        try {
            ftpClient.makeDirectory(path);
        } finally {
            FtpClients.release(uri);
        }
    }

    @Override
    public String getRootUri() {
        // The root is the server itself: the ftp scheme, this URI's encoded authority and a single
        // slash.
        return "ftp://" + uri.getEncodedAuthority() + "/";
    }

}
