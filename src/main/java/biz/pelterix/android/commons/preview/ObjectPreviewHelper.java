/*
 * Fetches a thumbnail bitmap for an object stored on Dropbox, OneDrive or Google Drive, given a
 * URI whose path or last segment names the remote file. Each static method gets a client from a
 * shared holder, downloads the image bytes, decodes them with BitmapFactory and closes the stream.
 * Caught network or service errors are logged or ignored and yield a null result. The methods keep
 * no state and block the calling thread.
 */
package biz.pelterix.android.commons.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetThumbnailBuilder;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.ThumbnailSet;
import com.onedrive.sdk.options.QueryOption;

import eu.brisario.android.commons.storage.DropboxClientCache;
import eu.brisario.android.commons.storage.GoogleDriveClient;
import eu.brisario.android.commons.storage.OneDriveAuth;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class ObjectPreviewHelper {

    /**
     * Returns null if the Dropbox download throws DbxException or the data cannot be
     * decoded. The URI authority picks the cached client.
     */
    public static Bitmap loadDropboxThumbnail(Uri uri, ThumbnailSize size) {
        // The URI path is passed unchanged as the Dropbox path of the file.
        GetThumbnailBuilder builder = DropboxClientCache.getClient(uri.getAuthority()).files()
                .getThumbnailBuilder(uri.getPath());
        Bitmap thumbnail = null;
        try {
            DbxDownloader<FileMetadata> downloader = builder.withSize(size).start();
            InputStream inStream = new BufferedInputStream(downloader.getInputStream());
            // decodeStream returns null when the bytes are not a decodable image, and that null
            // becomes the method's result.
            thumbnail = BitmapFactory.decodeStream(inStream);
            try {
                inStream.close();
            } catch (IOException e) {
                // ignore
            }
        } catch (DbxException e) {
            // ignore
        }
        return thumbnail;
    }

    public static Bitmap loadOneDrivePreview(Uri uri, String size) {
        IOneDriveClient client = OneDriveAuth.getClient();
        if (client == null) {
            return null;
        }
        // A raw list is used because buildRequest takes a list of options; the size travels as the
        // "size" query parameter.
        List options = new LinkedList<>();
        options.add(new QueryOption("size", size));
        List<ThumbnailSet> list = client.getDrive().getRoot().getItemWithPath(uri.getPath())
                .getThumbnails().buildRequest(options).get().getCurrentPage();
        // Only the first thumbnail set is used; an empty page makes get(0) throw rather than
        // return null.
        ThumbnailSet item = list.get(0);
        if (item == null) {
            return null;
        }
        // Only the large entry's URL is read, so the size argument shapes the result only through
        // the query option.
        String url = item.large.url;
        if (url == null) {
            return null;
        }
        InputStream inStream;
        try {
            // The URL is opened with a plain connection, not through the OneDrive client.
            inStream = new BufferedInputStream(new URL(url).openStream());
        } catch (IOException e) {
            Log.d("ObjectPreviewHelper", e.getLocalizedMessage(), e);
            return null;
        }
        Bitmap thumbnail = BitmapFactory.decodeStream(inStream);
        try {
            inStream.close();
        } catch (IOException e) {
            // ignore
        }
        return thumbnail;

    }

    public static Bitmap loadDrivePreview(Context context, Uri uri) {
        Drive drive = GoogleDriveClient.getDrive(context, uri.getAuthority());
        File file;
        try {
            // The last path segment is the Drive file id, and only the thumbnailLink field is
            // requested.
            file = drive.files().get(uri.getLastPathSegment())
                    .setFields("thumbnailLink").execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            return null;
        } catch (IOException e) {
            Log.d("ObjectPreviewHelper", e.getLocalizedMessage(), e);
            return null;
        }
        String thumbnailLink = file.getThumbnailLink();
        if (thumbnailLink == null) {
            return null;
        }
        HttpResponse response;
        try {
            // The drive's request factory is used so the thumbnail fetch carries the same
            // credentials as the metadata call.
            response = drive.getRequestFactory().buildGetRequest(new GenericUrl(thumbnailLink)).execute();
        } catch (UserRecoverableAuthIOException e) {
            GoogleDriveClient.showAuthNotification(context, e.getIntent());
            return null;
        } catch (IOException e) {
            Log.d("ObjectPreviewHelper", e.getLocalizedMessage(), e);
            return null;
        }
        InputStream inStream;
        try {
            inStream = new BufferedInputStream(response.getContent());
        } catch (IOException e) {
            Log.d("ObjectPreviewHelper", e.getLocalizedMessage(), e);
            return null;
        }
        Bitmap thumbnail = BitmapFactory.decodeStream(inStream);
        try {
            inStream.close();
        } catch (IOException e) {
            // ignore
        }
        return thumbnail;
    }

}
