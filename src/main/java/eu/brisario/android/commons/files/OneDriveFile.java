/*
 * Exposes an item in a OneDrive drive through DocumentFile, addressed by an onedrv URI whose path
 * is the item's path from the drive root. Every remote method takes the shared client from
 * OneDriveAuth.getClient and addresses the item with getItemWithPath on the root; all of them
 * except delete turn a missing client into an IOException. Metadata reads add a select query
 * option so only the needed property comes back, and the SDK's ClientException is wrapped in
 * IOException where it is caught. Name, MIME type and parent are worked out from the URI without a
 * request, and uploads read the whole content into memory before a single PUT.
 */
package eu.brisario.android.commons.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.http.OneDriveServiceException;

import eu.brisario.android.commons.storage.OneDriveAuth;
import eu.brisario.android.commons.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OneDriveFile implements DocumentFile {

    /**
     * The URI is the only state. No Context is kept, because the client comes from OneDriveAuth.
     */
    private final Uri uri;

    public OneDriveFile(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void delete() {
        com.onedrive.sdk.extensions.IOneDriveClient client = OneDriveAuth.getClient();
        // Without a client nothing is sent and the method returns normally.
        if (client != null) {
            client.getDrive().getRoot().getItemWithPath(uri.getPath()).buildRequest().delete();
        }
    }

    @Override
    public String getName() {
        // The name comes from the URI's last decoded segment, not from the server.
        return uri.getLastPathSegment();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        com.onedrive.sdk.extensions.IOneDriveClient client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        try {
            // getContent targets the item's content rather than its metadata, so the stream yields
            // the file bytes.
            return client.getDrive().getRoot().getItemWithPath(uri.getPath()).getContent().buildRequest().get();
        } catch (com.onedrive.sdk.core.ClientException e) {
            throw new IOException(e);
        }
    }

    @Override
    public long getSize() throws IOException {
        com.onedrive.sdk.extensions.IOneDriveClient client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        List<com.onedrive.sdk.options.Option> options = new LinkedList<com.onedrive.sdk.options.Option>();
        // select=size trims the response to the size property, which is the only one read.
        options.add(new com.onedrive.sdk.options.QueryOption("select", "size"));
        Item file;
        try {
            file = client.getDrive().getRoot().getItemWithPath(uri.getPath()).buildRequest(options).get();
        } catch (com.onedrive.sdk.core.ClientException e) {
            throw new IOException(e);
        }
        return file.size;
    }

    @Override
    public long getLastModified() throws IOException {
        com.onedrive.sdk.extensions.IOneDriveClient client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        List<com.onedrive.sdk.options.Option> options = new LinkedList<com.onedrive.sdk.options.Option>();
        // Only lastModifiedDateTime is selected, and its Calendar is converted to epoch
        // milliseconds.
        options.add(new com.onedrive.sdk.options.QueryOption("select", "lastModifiedDateTime"));
        Item file;
        try {
            file = client.getDrive().getRoot().getItemWithPath(uri.getPath()).buildRequest(options).get();
        } catch (com.onedrive.sdk.core.ClientException e) {
            throw new IOException(e);
        }
        return file.lastModifiedDateTime.getTimeInMillis();
    }

    @Override
    public void copyFromFile(File src) throws IOException {
        com.onedrive.sdk.extensions.IOneDriveClient client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        // The whole file is loaded into a byte array and sent in one PUT to the item's content, so
        // memory use grows with file size.
        byte[] content = org.apache.commons.io.FileUtils.readFileToByteArray(src);
        client.getDrive().getRoot().getItemWithPath(uri.getPath()).getContent().buildRequest().put(content);
    }

    @Override
    public void copyFromStream(InputStream in) throws IOException {
        com.onedrive.sdk.extensions.IOneDriveClient client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        // The caller's stream is read to its end into memory and left open.
        byte[] content = org.apache.commons.io.IOUtils.toByteArray(in);
        client.getDrive().getRoot().getItemWithPath(uri.getPath()).getContent().buildRequest().put(content);
    }

    @Override
    public String getMimeType() {
        return MimeTypes.getMimeType(UriUtils.getFileExtension(uri.toString()));
    }

    @Override
    public boolean exists() throws IOException {
        com.onedrive.sdk.extensions.IOneDriveClient client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        List<com.onedrive.sdk.options.Option> options = new LinkedList<com.onedrive.sdk.options.Option>();
        options.add(new com.onedrive.sdk.options.QueryOption("select", "file"));
        Item file;
        try {
            // A folder is found too, but it has no file facet, so exists reports false for
            // folders. Among service errors, only ItemNotFound is mapped to false.
            file = client.getDrive().getRoot().getItemWithPath(uri.getPath()).buildRequest(options).get();
        } catch (OneDriveServiceException e) {
            if (e.getServiceError().isError(com.onedrive.sdk.core.OneDriveErrorCodes.ItemNotFound)) {
                return false;
            }
            throw new IOException(e);
        } catch (com.onedrive.sdk.core.ClientException e) {
            throw new IOException(e);
        }

        // True only when the file facet is set in the selected response.
        if (file.file != null) {
            return true;
        }
        return false;
    }

    @Override
    public Uri renameTo(String dest) throws IOException {
        com.onedrive.sdk.extensions.IOneDriveClient client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        Item item = new Item();
        // Only the name is set to the new name before sending.
        item.name = dest;

        Item uploadedItem;
        try {
            uploadedItem = client.getDrive().getRoot().getItemWithPath(uri.getPath()).buildRequest().update(item);
        } catch (com.onedrive.sdk.core.ClientException e) {
            throw new IOException(e);
        }
        // The server's reply is the updated item, and a null reply is treated as failure.
        if (uploadedItem == null) {
            throw new IOException("Rename failed.");
        }

        // UriUtils.replaceLastSegment swaps the last segment of the decoded path for dest, and
        // Uri.Builder.path re-encodes the result.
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
        com.onedrive.sdk.extensions.IOneDriveClient client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        List<com.onedrive.sdk.options.Option> options = new LinkedList<com.onedrive.sdk.options.Option>();
        // The server is asked to filter to folders, yet children with a null folder are still skipped
        // below.
        options.add(new com.onedrive.sdk.options.QueryOption("filter", "folder ne null"));
        options.add(new com.onedrive.sdk.options.QueryOption("select", "name,folder"));
        // The first request fetches one page of children with only name and folder selected, and
        // later pages come from getNextPage.
        com.onedrive.sdk.extensions.IItemCollectionPage children = client.getDrive().getRoot().getItemWithPath(uri.getPath()).getChildren().buildRequest(options).get();
        List<DocumentFile> fileList = new ArrayList<>();
        while (true) {
            for (Item child : (List<Item>) children.getCurrentPage()) {
                if (child.folder == null) {
                    continue;
                }
                String parentUri = uri.toString();
                if (parentUri.charAt(parentUri.length() - 1) != '/') {
                    parentUri = parentUri + "/";
                }
                // The encoded child name is appended to the URI string and parsed.
                fileList.add(new OneDriveFile(Uri.parse(parentUri + Uri.encode(child.name))));
            }
            // getNextPage is null on the last page, which ends the loop; otherwise its request
            // fetches the following page.
            com.onedrive.sdk.extensions.IItemCollectionRequestBuilder nextPage = (com.onedrive.sdk.extensions.IItemCollectionRequestBuilder) children.getNextPage();
            if (nextPage == null) {
                break;
            }
            children = nextPage.buildRequest().get();
        }
        return fileList;
    }

    @Override
    public List<DocumentFile> getParentFile() {
        List<DocumentFile> parentFileList = new ArrayList<>();
        // The parent is cut from the decoded path without a request. For example, '/Docs/Sub/'
        // drops its slash to '/Docs/Sub', whose last slash is at index 5, giving parent '/Docs'; a
        // path without a slash yields an empty list.
        String path = uri.getPath();
        if (path.charAt(path.length() - 1) == '/') {
            path = path.substring(0, path.length() - 1);
        }
        int ix = path.lastIndexOf('/');
        if (ix != -1) {
            String parentPath = path.substring(0, ix);
            // The scheme is fixed to onedrv, and path() re-encodes the decoded parent path.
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
        com.onedrive.sdk.extensions.IOneDriveClient client = OneDriveAuth.getClient();
        if (client == null) {
            throw new IOException("No OneDrive client.");
        }

        Item item = new Item();
        item.name = name;
        // Besides the name, a new Folder facet is set; listFiles skips children whose folder
        // is null.
        item.folder = new com.onedrive.sdk.extensions.Folder();

        // Creating the item in this path's children collection makes the new folder a child of
        // this item.
        client.getDrive().getRoot().getItemWithPath(uri.getPath()).getChildren().buildRequest().create(item);
    }

    @Override
    public String getRootUri() {
        // The root URI is the onedrv scheme, this URI's authority and a single slash, which is the
        // drive root.
        return "onedrv://" + uri.getEncodedAuthority() + "/";
    }

}
