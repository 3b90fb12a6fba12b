package eu.brisario.android.commons.files;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import eu.brisario.android.commons.storage.GoogleDriveClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GoogleDriveFile implements DocumentFile {

    private final Context context;
    private final Uri uri;

    public GoogleDriveFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public void delete() {
        // Any IOException, including an authorization one after its notification is shown, stops
        // here and does not reach the caller.
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        try {
            drive.files().delete(fileId()).execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
        } catch (IOException e) {
        }
    }

    @Override
    public String getName() throws IOException {
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        File file;
        String fileId = fileId();
        // fileId is null when the URI has no path segments. Only this method checks for that
        // before sending the request.
        if (fileId == null) {
            throw new IOException("No file ID.");
        }
        try {
            // The field mask trims the response to the name, which is the only field read back.
            file = drive.files().get(fileId).setFields("name").execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }
        return file.getName();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        try {
            // executeMediaAsInputStream downloads the file's content rather than its metadata, and
            // the returned stream belongs to the caller.
            return drive.files().get(fileId()).executeMediaAsInputStream();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }

    }

    @Override
    public long getSize() throws IOException {
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        File file;
        try {
            // Only size is requested; Drive reports it as a Long byte count.
            file = drive.files().get(fileId()).setFields("size").execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }
        return file.getSize();
    }

    @Override
    public long getLastModified() throws IOException {
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        File file;
        try {
            file = drive.files().get(fileId()).setFields("modifiedTime").execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }
        // modifiedTime arrives as a DateTime whose getValue is milliseconds since the epoch, the
        // same unit the other implementations return.
        return file.getModifiedTime().getValue();
    }

    @Override
    public void copyFromFile(java.io.File src) throws IOException {
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        try {
            // An empty metadata object plus media content replaces only the file's bytes, so the
            // ID, name and parents stay as they were; no content type is passed.
            drive.files().update(fileId(), new File(), new FileContent(null, src)).execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }
    }

    @Override
    public void copyFromStream(InputStream in) throws IOException {
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        try {
            // This is the same content-only update as copyFromFile, streaming from in, which is
            // not closed here.
            drive.files().update(fileId(), new File(), new InputStreamContent(null, in)).execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }
    }

    @Override
    public String getMimeType() throws IOException {
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        File file;
        try {
            // The MIME type comes from Drive's metadata, not from an extension as in the
            // path-based implementations, so folders report the Drive folder type that listFiles
            // filters on.
            file = drive.files().get(fileId()).setFields("mimeType").execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }
        return file.getMimeType();
    }

    @Override
    public boolean exists() throws IOException {
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        File file;
        try {
            // Only the id field is requested, and a non-null id in the reply counts as existing.
            file = drive.files().get(fileId()).setFields("id").execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }
        return file.getId() != null;
    }

    @Override
    public Uri renameTo(String dest) throws IOException {
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        // This is a metadata-only update with just the name set, so content and parents are
        // untouched.
        File file = new File();
        file.setName(dest);
        File uploadedFile;
        try {
            uploadedFile = drive.files().update(fileId(), file).execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }
        if (uploadedFile == null) {
            throw new IOException("Rename failed.");
        }
        // Drive addresses the item by ID, so the original URI still points at the renamed file and
        // is returned unchanged.
        return uri;
    }

    /**
     * The URI authority holds the account name passed to GoogleDriveClient.getDrive.
     */
    private String authority() {
        return uri.getAuthority();
    }

    /**
     * The Drive file ID is the URI's last path segment, so this object's identity does not depend
     * on the file's name or location.
     */
    private String fileId() {
        return uri.getLastPathSegment();
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor() throws IOException {
        // Content is available only as a stream, so a descriptor is always refused.
        throw new IOException("File descriptor not supported.");
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    // Only sub-folders are returned.
    @Override
    public List<DocumentFile> listFiles() throws IOException {
        List<DocumentFile> fileList = new ArrayList<>();
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        // A null page token requests the first page, and each reply's nextPageToken drives the
        // next request until the server returns none.
        String pageToken = null;
        do {
            FileList driveFileList;
            try {
                // The query selects folders whose parents include this ID, and the field mask
                // keeps only each child's id and the next-page token.
                driveFileList = drive.files().list()
                        .setFields("files(id),nextPageToken")
                        .setPageToken(pageToken)
                        .setQ("mimeType = 'application/vnd.google-apps.folder' and '" + fileId() + "' in parents")
                        .execute();
            } catch (UserRecoverableAuthIOException e) {
                GoogleDriveClient.showAuthNotification(context, e.getIntent());
                throw e;
            }
            List<File> files = driveFileList.getFiles();
            if (files != null) {
                for (File file : files) {
                    fileList.add(FileOps.forUri(context, Uri.parse("gdrive://" + uri.getEncodedAuthority() + "/" + file.getId())));
                }
            }
            pageToken = driveFileList.getNextPageToken();
        } while (pageToken != null);

        return fileList;
    }

    /**
     * Returns the raw parent IDs without wrapping them in DocumentFile objects; the list may be
     * null when the reply carries no parents.
     */
    public List<String> getParents() throws IOException {
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        File file;
        try {
            file = drive.files().get(fileId()).setFields("parents").execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }
        return file.getParents();
    }

    @Override
    public List<DocumentFile> getParentFile() throws IOException {
        List<DocumentFile> parentFileList = new ArrayList<>();

        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        File file;
        try {
            // This sends the same parents request as getParents. A file with several parents
            // yields several entries, and one without parents yields an empty list.
            file = drive.files().get(fileId()).setFields("parents").execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }
        List<String> parents = file.getParents();
        if (parents != null) {
            for (String parent: parents) {
                parentFileList.add(FileOps.forUri(context, Uri.parse("gdrive://" + uri.getEncodedAuthority() + "/" + parent)));
            }
        }

        return parentFileList;
    }

    @Override
    public void createDirectory(String name) throws IOException {
        String accountName = authority();
        Drive drive = GoogleDriveClient.getDrive(context, accountName);
        // The folder MIME type set below is the one listFiles queries for, so the new folder
        // appears in this item's listing.
        File folder = new File();
        folder.setName(name);
        folder.setMimeType("application/vnd.google-apps.folder");
        folder.setParents(java.util.Collections.singletonList(fileId()));
        try {
            // The name, folder MIME type and this folder as parent are sent; the returned ID is not used.
            drive.files().create(folder).setFields("id").execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            throw e;
        }
    }

    @Override
    public String getRootUri() {
        // The root URI has an empty ID segment after the account name.
        return "gdrive://" + uri.getEncodedAuthority() + "/";
    }

}
