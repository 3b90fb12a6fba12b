/*
 * Scans media locations for image files and, when enabled, video files, and reconciles what it
 * finds with the records a FolderStore holds for one folder id. The locations can be local files,
 * SMB shares, FTP servers, Android document trees, Dropbox, Google Drive or OneDrive. scanUris
 * normalizes the root URIs, lists each root through the recursive scanLocation, and then walks the
 * stored rows through a RecordCursor. It deletes rows that are no longer found, re-reads found
 * ones and imports new ones through importUri and importVideo. Failed locations and paths
 * collected in a PathSet keep their stored rows from being deleted. For Google Drive items it also
 * writes parent-folder chains through the store cast to ParentFolderStore.
 */
package biz.pelterix.android.commons.storage;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import biz.pelterix.android.commons.preview.ParentFolderStore;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.video.CachingDataSource;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.scan.ObjectId;
import biz.pelterix.storage.model.ObjectRef;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IItemCollectionRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.options.Option;
import com.onedrive.sdk.options.QueryOption;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.FileOps;
import eu.brisario.android.commons.files.GoogleDriveFile;
import eu.brisario.android.commons.files.MimeTypes;
import eu.brisario.android.commons.ftp.FtpClients;
import eu.brisario.android.commons.storage.DropboxClientCache;
import eu.brisario.android.commons.storage.GoogleDriveClient;
import eu.brisario.android.commons.storage.OneDriveAuth;
import eu.brisario.android.commons.util.SmbHelper;
import eu.brisario.android.commons.util.UriUtils;
import eu.brisario.exif.ExifReader;
import eu.brisario.files.FileUtils;
import eu.brisario.commons.geo.GeoPoint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * All records written by any method go to the folderId given at construction. The fields are all
 * final, so the instance holds no per-scan state and only the store changes between calls.
 */
public class MediaScanner {
    /**
     * Passed to ExifReader.extractDate by both scanFile and importUri, so the two image paths
     * derive dates from EXIF in the same way.
     */
    private final static TimeZone UTC = TimeZone.getTimeZone("UTC");
    private final Context context;
    private final ObjectId folderId;
    private final FolderStore store;
    /**
     * When true, images are stored only if their metadata yields a GPS location, and importVideo
     * returns without storing anything.
     */
    private final boolean metadataOnly;
    /**
     * When false, every scanner skips video MIME types, and the Google Drive and OneDrive queries
     * request images only.
     */
    private final boolean includeVideos;

    public MediaScanner(Context context,
                        ObjectId folderId,
                        FolderStore store,
                        boolean metadataOnly,
                        boolean includeVideos) {
        this.context = context;
        this.folderId = folderId;
        this.store = store;
        this.metadataOnly = metadataOnly;
        this.includeVideos = includeVideos;
    }

    /**
     * Stores at most one photo record, keyed by the file's canonical file URI. Hidden files are
     * ignored. Unreadable metadata ends the call quietly with nothing stored, so the only
     * IOException that escapes comes from canonicalizing the path. The date is the EXIF date with
     * flag true, or else the file's last-modified time with flag false.
     */
    public void scanFile(File imageFile) throws IOException {
        if (!imageFile.isHidden()) {
            // Canonicalizing gives the same URI string that scanLocation builds for this file from
            // getCanonicalFile, so a later scanUris counts the record as found rather than stale.
            File canon = imageFile.getCanonicalFile(); // throws
            Metadata metadata;
            try {
                metadata = ImageMetadataReader.readMetadata(imageFile);
            } catch (Exception | OutOfMemoryError e) {
                return;
            }
            GeoPoint location = ExifReader.extractLocation(metadata);
            // With metadataOnly set, a file whose metadata has no location is skipped entirely,
            // whatever its date.
            if (!metadataOnly || location != null) {
                Date exifDate = ExifReader.extractDate(metadata, UTC);
                if (exifDate != null) {
                    store.storePhotoRecord(folderId, Uri.fromFile(canon).toString(), imageFile.getName(), exifDate, true, location);
                } else {
                    // File.lastModified returns 0 when the time cannot be read, so such a file is
                    // stored with the epoch as its date.
                    Date date = new Date(imageFile.lastModified());
                    store.storePhotoRecord(folderId, Uri.fromFile(canon).toString(), imageFile.getName(), date, false, location);
                }
            }
        }
    }

    /**
     * Runs in phases: normalize roots and excludes, list every root, reconcile the stored rows of
     * type 3 or 5, import the paths that have no stored row, and then record Google Drive parent
     * folders. searchTimeout is compared with each row's refresh time only when force is set.
     * enabled holds the URI schemes to process. callbacks may be null, and every use of it checks
     * for that.
     */
    public void scanUris(Set<String> rawPathUris,
                         Set<String> rawExcludeUris,
                         long searchTimeout,
                         boolean force,
                         Set<String> enabled,
                         SourceCallbacks callbacks) {
        // Roots whose scheme is not enabled are dropped. File roots are canonicalized so that, for
        // example, a path containing ".." becomes the same string that scanning produces for its
        // children. Other schemes are kept verbatim.
        Set<String> pathUris = new HashSet<>();
        for (String uriStr : rawPathUris) {
            Uri pathUri = Uri.parse(uriStr);
            String scheme = pathUri.getScheme();
            if (enabled.contains(scheme)) {
                if (scheme.equals("file")) {
                    File pathFile;
                    try {
                        pathFile = new File(pathUri.getPath()).getCanonicalFile(); // throws
                    } catch (IOException e) {
                        // A root that cannot be canonicalized is reported and left out of this
                        // scan.
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                        continue;
                    }
                    pathUris.add(Uri.fromFile(pathFile).toString());
                } else {
                    pathUris.add(uriStr);
                }
            }
        }

        // Excludes are normalized in the same way, because scanLocation tests them by exact string
        // equality with the URIs it generates.
        Set<String> excludeUris = new HashSet<>();
        for (String uriStr : rawExcludeUris) {
            Uri excludeUri = Uri.parse(uriStr);
            String scheme = excludeUri.getScheme();
            if (enabled.contains(scheme)) {
                if (scheme.equals("file")) {
                    File excludeFile;
                    try {
                        excludeFile = new File(excludeUri.getPath()).getCanonicalFile(); // throws
                    } catch (IOException e) {
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                        continue;
                    }
                    excludeUris.add(Uri.fromFile(excludeFile).toString());
                } else {
                    excludeUris.add(uriStr);
                }
            }
        }

        PathSet foundItems = new PathSet();
        for (String pathUri : pathUris) {
            // A fresh copy for each root, so the shared excludeUris set is not changed by adding
            // the other roots.
            Set<String> locationExcludes = new HashSet<>(excludeUris);
            for (String otherPathUri : pathUris) {
                if (otherPathUri != pathUri) {
                    locationExcludes.add(otherPathUri);
                }
            }
            foundItems.merge(scanLocation(pathUri, locationExcludes, callbacks));
        }

        // Precondition: queryByNode must return a RecordCursor, and Drive handling below needs
        // store to be a ParentFolderStore. Otherwise the casts throw ClassCastException. A null cursor
        // ends the method after the location scan without touching the store.
        final RecordCursor cursor = (RecordCursor) store.queryByNode(folderId);
        if (cursor != null) {
            // Collects gdrive URIs that remain tracked after this scan, both re-read rows and new
            // imports, for the parent-folder pass at the end.
            Set<String> googleDriveUris = new HashSet<>();
            // Each tracked row ends one of three ways: it is skipped as unchanged, it is re-read
            // because it was found again, or it is deleted because it is missing and not protected
            // by a failure.
            while (cursor.moveToNext()) {
                Short type = cursor.getDescriptionType();
                if (type != null && (type == 3
                        || type == 5)) {
                    byte[] data = cursor.getData();
                    // A row without data has no URI to compare, so it is removed rather than kept
                    // forever.
                    if (data == null) {
                        Log.d("MediaScanner", "Empty object data! Shouldn't happen. Deleting object.");
                        store.removeObject(new ObjectRef(folderId, cursor.getObjectId()));
                        continue;
                    }
                    // The data bytes hold the URI string the record was stored under, decoded with
                    // the platform default charset.
                    String uriStr = new String(data);
                    Uri uri = Uri.parse(uriStr);

                    // only track enabled protocols
                    if (!enabled.contains(uri.getScheme())) {
                        continue;
                    }

                    // The remove both tests membership and consumes the entry. After this loop,
                    // paths holds only URIs that have no stored row, and those are the new items
                    // imported below.
                    if (foundItems.paths.remove(uriStr)) {
                        // we already have this item
                        if (uri.getScheme().equals("gdrive")) {
                            googleDriveUris.add(uriStr);
                        }
                        // Only with force set is the modification check made. Without force, every
                        // found row falls through to the re-import switch.
                        if (force) {
                            // we want to check whether this already-imported item was changed in the meantime
                            long refreshed = cursor.getRefreshTime();
                            // Example: refreshed 1000, searchTimeout 2000 and modified 900 skip
                            // the row as unchanged. Modified 1500 re-imports it. Refreshed 2500
                            // re-imports it without asking for the modification time.
                            if (refreshed < searchTimeout) {
                                try {
                                    DocumentFile file = FileOps.forUri(context, uri);
                                    long modified = file.getLastModified();
                                    if (refreshed > modified) {
                                        if (callbacks != null) {
                                            callbacks.onNotModified();
                                        }
                                        continue;
                                    }
                                } catch (IOException e) {
                                    if (callbacks != null) {
                                        callbacks.onProblem(e.getLocalizedMessage());
                                    }
                                    continue;
                                }
                            }
                        }
                    } else { // not found during this scan
                        // A stored item not seen in this scan is kept if its exact URI was
                        // recorded with addFailedPath, or if it starts with a location added by
                        // addFailedLocation. Only when neither matches is it
                        // deleted and onRemoved fired. Either way it is not re-imported.
                        boolean remove = !foundItems.failedPaths.remove(uriStr);
                        if (remove) {
                            for (String location : foundItems.failedLocations) {
                                if (uriStr.startsWith(location)) {
                                    remove = false;
                                    break;
                                }
                            }
                            if (remove) {
                                store.removeObject(new ObjectRef(folderId, cursor.getObjectId())); // delete from store
                                if (callbacks != null) {
                                    callbacks.onRemoved();
                                }
                            }
                        }
                        continue;
                    }

                    // Type 3 rows are re-read with importUri and type 5 rows with importVideo.
                    // Other types never reach this point. onScanned(false) marks a refresh,
                    // onScanned(true) below marks a new import.
                    switch (type) {
                        case 3:
                            try {
                                // syncParents is false because Drive parent folders are handled in
                                // bulk for all tracked items after the loop.
                                importUri(uri, false);
                            } catch (IOException e) {
                                if (callbacks != null) {
                                    callbacks.onProblem(e.getLocalizedMessage());
                                }
                                // When re-reading fails, the exception comes before the store is
                                // written, so the existing record stays as it was.
                                continue;
                            }
                            if (callbacks != null) {
                                callbacks.onScanned(false);
                            }
                            break;
                        case 5:
                            try {
                                importVideo(uri, false);
                            } catch (IOException e) {
                                if (callbacks != null) {
                                    callbacks.onProblem(e.getLocalizedMessage());
                                }
                                continue;
                            }
                            if (callbacks != null) {
                                callbacks.onScanned(false);
                            }
                            break;
                    }
                }
            }
            cursor.close();
            // paths now holds only new items. The type is taken from DocumentFile.getMimeType, not
            // from the scan's extension check, and items that are neither image nor video are
            // dropped quietly.
            for (String uriStr : foundItems.paths) {
                String mimeType;
                try {
                    DocumentFile file = FileOps.forUri(context, Uri.parse(uriStr));
                    mimeType = file.getMimeType();
                    if (mimeType == null) {
                        continue; // cannot import
                    }
                } catch (IOException e) {
                    if (callbacks != null) {
                        callbacks.onProblem(e.getLocalizedMessage());
                    }
                    continue;
                }
                // A substring test, so any type such as image/jpeg or image/png matches.
                if (mimeType.contains("image")) {
                    try {
                        importUri(Uri.parse(uriStr), false);
                    } catch (IOException e) {
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                        continue;
                    }
                    if (callbacks != null) {
                        callbacks.onScanned(true);
                    }
                    // The prefix gdrive: selects the same scheme that the reconcile loop checks
                    // with getScheme.
                    if (uriStr.startsWith("gdrive:")) {
                        googleDriveUris.add(uriStr);
                    }
                } else if (mimeType.contains("video")) {
                    try {
                        importVideo(Uri.parse(uriStr), false);
                    } catch (IOException e) {
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                        continue;
                    }
                    if (callbacks != null) {
                        callbacks.onScanned(true);
                    }
                    if (uriStr.startsWith("gdrive:")) {
                        googleDriveUris.add(uriStr);
                    }
                }
            }

            // make sure we have all parents of google drive photos
            Set<String> collectedParents = new HashSet<>();
            for (String uriStr : googleDriveUris) {
                Uri uri = Uri.parse(uriStr);
                DocumentFile file;
                try {
                    file = FileOps.forUri(context, uri);
                } catch (IOException e) {
                    if (callbacks != null) {
                        callbacks.onProblem(e.getLocalizedMessage());
                    }
                    continue;
                }
                // Only a GoogleDriveFile exposes parents. Any other DocumentFile returned for a
                // gdrive URI is skipped.
                if (file instanceof GoogleDriveFile) {
                    try {
                        List<String> thisParentIds = ((GoogleDriveFile) file).getParents();
                        Set<String> thisParentUris = new HashSet<>();
                        if (thisParentIds != null) {
                            for (String parentId : thisParentIds) {
                                thisParentUris.add("gdrive://" + uri.getEncodedAuthority() + "/" + parentId);
                            }
                        }

                        ((ParentFolderStore) store).setParentFolders(uri.toString(), thisParentUris);

                        // The direct parents are added here because collectParentIds returns only
                        // their ancestors, not the input set itself.
                        collectedParents.addAll(thisParentUris);
                        collectedParents.addAll(collectParentIds(thisParentUris, callbacks));
                    } catch (IOException e) {
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                    }
                }
            }

            // add missing folder details to database
            for (String uriStr : collectedParents) {
                Uri uri = Uri.parse(uriStr);
                Drive drive = GoogleDriveClient.getDrive(context, uri.getAuthority());
                com.google.api.services.drive.model.File parent;
                try {
                    // The last path segment of a built parent URI is the Drive file id, and only
                    // name and parents are requested.
                    parent = drive.files().get(uri.getLastPathSegment())
                                  .setFields("name,parents")
                                  .execute();
                } catch (UserRecoverableAuthIOException e) {
                    // An authorization failure posts a notification with the recovery intent,
                    // skips this folder and moves on to the others.
                    GoogleDriveClient.showAuthNotification(context, e.getIntent());
                    if (callbacks != null) {
                        callbacks.onProblem("Authentication required.");
                    }
                    continue;
                } catch (IOException e) {
                    if (callbacks != null) {
                        callbacks.onProblem("Problem scanning folder details. " + e.getLocalizedMessage());
                    }
                    continue;
                }
                List<String> thisParentIds = parent.getParents();
                Set<String> thisParentUris = new HashSet<>();
                if (thisParentIds != null) {
                    for (String parentId : thisParentIds) {
                        thisParentUris.add("gdrive://" + uri.getEncodedAuthority() + "/" + parentId);
                    }
                }
                ((ParentFolderStore) store).save(uriStr, parent.getName(), thisParentUris);
            }
        }
    }

    // detect parents until root
    private Set<String> collectParentIds(Set<String> parentUris, SourceCallbacks callbacks) {
        // Returns the ancestors of parentUris, depth first, up to folders whose parents are null
        // or empty. Example: f1 has parent f0, and f0 has root r with no parents, so {f1} returns
        // {f0, r}. A failed request drops that branch's ancestors and reports the problem.
        Set<String> parentDetails = new HashSet<>();
        for (String uriStr : parentUris) {
            Uri uri = Uri.parse(uriStr);
            Drive drive = GoogleDriveClient.getDrive(context, uri.getAuthority());
            com.google.api.services.drive.model.File parent;
            try {
                parent = drive.files().get(uri.getLastPathSegment())
                              .setFields("name,parents")
                              .execute();
            } catch (UserRecoverableAuthIOException e) {
                GoogleDriveClient.showAuthNotification(context, e.getIntent());
                if (callbacks != null) {
                    callbacks.onProblem("Authentication required.");
                }
                continue;
            } catch (IOException e) {
                if (callbacks != null) {
                    callbacks.onProblem("Problem getting folder details. " + e.getLocalizedMessage());
                }
                continue;
            }
            List<String> thisParentIds = parent.getParents();
            if (thisParentIds != null) {
                Set<String> thisParentUris = new HashSet<>();
                for (String pid : thisParentIds) {
                    thisParentUris.add("gdrive://" + uri.getEncodedAuthority() + "/" + pid);
                }
                parentDetails.addAll(thisParentUris);
                // Recursion depth equals the folder depth. It ends when a folder's parent list is
                // null, or when it is empty, because the loop then has nothing to iterate.
                parentDetails.addAll(collectParentIds(thisParentUris, callbacks));
            }
        }
        return parentDetails;
    }

    // performs a single location scan, returns found & filtered items.
    private PathSet scanLocation(String pathUriStr,
                                 Set<String> excludeUris,
                                 SourceCallbacks callbacks) {
        // Lists one location and, recursively, its subfolders. It collects matching media as
        // paths. Failed listings are recorded as failed locations, and failed file checks as
        // failed paths, so their stored items are not deleted. A location in excludeUris yields
        // an empty set.
        PathSet foundItems = new PathSet();

        // Exact string comparison. An excluded subfolder matches only in the form that recursion
        // produces for its scheme, such as Uri.fromFile of the child for local files.
        if (!excludeUris.contains(pathUriStr)) {
            Uri pathUri = Uri.parse(pathUriStr);
            // A scheme not listed here adds nothing and no failed location.
            switch (pathUri.getScheme()) {
                case "file": {
                    // recursive scan
                    File parent = new File(pathUri.getPath());
                    File nomedia = new File(parent, ".nomedia");
                    // A folder containing .nomedia, or a hidden folder, contributes nothing. It is
                    // not a failed location, so items stored from it are deleted on this scan.
                    if (!nomedia.exists() && !parent.isHidden()) {
                        try {
                            // The root itself is checked as well as each child, so a location that
                            // is a symlink yields an empty set.
                            if (FileUtils.isSymlink(parent)) {
                                // ignore symlinks
                                break;
                            }
                        } catch (IOException e) {
                            if (callbacks != null) {
                                callbacks.onProblem(e.getLocalizedMessage());
                            }
                            break;
                        }
                        // A null listing, as for an unreadable folder, is handled like an empty
                        // folder and records no failed location.
                        File[] children = parent.listFiles();
                        if (children != null) {
                            for (File child : children) {
                                if (child.isDirectory()) {
                                    try {
                                        if (FileUtils.isSymlink(child)) {
                                            // ignore symlinks
                                            continue;
                                        }
                                    } catch (IOException e) {
                                        if (callbacks != null) {
                                            callbacks.onProblem(e.getLocalizedMessage());
                                        }
                                        continue;
                                    }
                                    // The child directory's URI is not canonicalized, but the
                                    // symlink check above keeps recursion on real directories.
                                    foundItems.merge(scanLocation(Uri.fromFile(child).toString(), excludeUris, callbacks));
                                } else {
                                    // The media type is guessed from the extension alone, and file
                                    // contents are not read during the scan.
                                    String extension = org.apache.commons.io.FilenameUtils.getExtension(child.getName());
                                    String mimeType = MimeTypes.getMimeType(extension);
                                    if (mimeType != null) {
                                        boolean imageFile = mimeType.contains("image");
                                        boolean videoFile = mimeType.contains("video");
                                        // Example: video/mp4 with includeVideos false gives
                                        // videoFile true and (false || false), so it is skipped.
                                        // image/jpeg passes whatever includeVideos is.
                                        if ((imageFile || videoFile) && (includeVideos || !videoFile)) {
                                            if (!child.isHidden()) {
                                                try {
                                                    if (FileUtils.isSymlink(child)) {
                                                        continue; // ignore symlinks
                                                    }
                                                } catch (IOException e) {
                                                    if (callbacks != null) {
                                                        callbacks.onProblem(e.getLocalizedMessage());
                                                    }
                                                    continue;
                                                }
                                                File canon;
                                                try {
                                                    canon = child.getCanonicalFile();
                                                } catch (IOException e) {
                                                    if (callbacks != null) {
                                                        callbacks.onProblem(e.getLocalizedMessage());
                                                    }
                                                    continue;
                                                }
                                                // Canonical, so the path matches the normalized
                                                // roots and the URIs scanFile stores.
                                                String path = Uri.fromFile(canon).toString();
                                                foundItems.addPath(path);
                                                if (callbacks != null) {
                                                    callbacks.onFound();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case "smb": {
                    SmbFile smbFile;
                    try {
                        // The SmbFile gets a session that SmbHelper parses from the URI using its
                        // key.
                        smbFile = new SmbFile(pathUriStr,
                                SmbHelper.parseSessionFromUri(context, pathUri, SmbHelper.getKey(context)));
                    } catch (MalformedURLException e) {
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                        break;
                    }

                    SmbFile nomedia;
                    try {
                        // When isHidden() returns true the location is skipped entirely and adds no
                        // failed location.
                        if (smbFile.isHidden()) { // throws
                            break;
                        }
                    } catch (SmbException e) {
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                        // On an SmbException the location is recorded as failed, so items already
                        // stored under it survive this scan.
                        foundItems.addFailedLocation(pathUriStr);
                        break;
                    }

                    try {
                        // The marker is resolved relative to the folder's SmbFile, so it uses the
                        // same session.
                        nomedia = new SmbFile(smbFile, ".nomedia");
                    } catch (UnknownHostException | MalformedURLException e) {
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                        break;
                    }

                    try {
                        // As with local folders, a .nomedia marker makes the location contribute
                        // nothing, and it records no failed location.
                        if (nomedia.exists()) { // throws
                            break;
                        }
                    } catch (SmbException e) {
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                        foundItems.addFailedLocation(pathUriStr);
                        break;
                    }

                    SmbFile[] children;
                    try {
                        children = smbFile.listFiles(); // throws
                        // A null listing adds nothing and no failed location.
                        if (children == null) {
                            break;
                        }
                    } catch (SmbException e) {
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                        foundItems.addFailedLocation(pathUriStr);
                        break;
                    }

                    for (SmbFile child : children) {
                        boolean isDirectory;
                        try {
                            isDirectory = child.isDirectory(); // throws
                        } catch (SmbException e) {
                            if (callbacks != null) {
                                callbacks.onProblem(e.getLocalizedMessage());
                            }
                            // One child whose type cannot be read marks the whole location as
                            // failed, protecting all its stored rows, while the other children are
                            // still scanned.
                            foundItems.addFailedLocation(pathUriStr);
                            continue;
                        }

                        String childPath = pathUriStr + child.getName();
                        if (isDirectory) {
                            foundItems.merge(scanLocation(childPath, excludeUris, callbacks));
                        } else {
                            String extension = UriUtils.getFileExtension(childPath);
                            String mimeType = MimeTypes.getMimeType(extension);
                            if (mimeType == null) {
                                continue;
                            }
                            boolean imageFile = mimeType.contains("image");
                            boolean videoFile = mimeType.contains("video");
                            if ((imageFile || videoFile) && (includeVideos || !videoFile)) {
                                try {
                                    if (!child.isHidden()) { // throws
                                        if (callbacks != null) {
                                            callbacks.onFound();
                                        }
                                        foundItems.addPath(childPath);
                                    }
                                } catch (SmbException e) {
                                    if (callbacks != null) {
                                        callbacks.onProblem(e.getLocalizedMessage());
                                    }
                                    // Only this file is protected, and not the rest of the
                                    // location.
                                    foundItems.addFailedPath(childPath);
                                    continue;
                                }
                            }
                        }
                    }
                    break;
                }
                case "ftp": {
                    org.apache.commons.net.ftp.FTPClient ftpClient;
                    try {
                        // Every connect is paired with the release in the finally block below. The
                        // release happens before the children are walked, so each subfolder's
                        // recursive call connects again.
                        ftpClient = FtpClients.connect(context, pathUri);
                    } catch (IOException e) {
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                        foundItems.addFailedLocation(pathUriStr);
                        break;
                    }
                    org.apache.commons.net.ftp.FTPFile[] children;
                    try {
                        children = ftpClient.listFiles(pathUri.getPath()); // throws
                    } catch (IOException e) {
                        if (callbacks != null) {
                            callbacks.onProblem(e.getLocalizedMessage());
                        }
                        foundItems.addFailedLocation(pathUriStr);
                        break;
                    } finally {
                        FtpClients.release(pathUri);
                    }
                    // Entries that are neither directories nor plain files, such as symbolic links
                    // in Commons Net's model, are skipped.
                    for (org.apache.commons.net.ftp.FTPFile file : children) {
                        String childPath = pathUriStr + "/" + Uri.encode(file.getName()); // need to encode every path segment
                        if (file.isDirectory()) { // directory
                            foundItems.merge(scanLocation(childPath, excludeUris, callbacks));
                        } else if (file.isFile()) { // file
                            String extension = UriUtils.getFileExtension(childPath);
                            String mimeType = MimeTypes.getMimeType(extension);
                            if (mimeType == null) {
                                continue;
                            }
                            boolean imageFile = mimeType.contains("image");
                            boolean videoFile = mimeType.contains("video");
                            if ((imageFile || videoFile) && (includeVideos || !videoFile)) {
                                if (callbacks != null) {
                                    callbacks.onFound();
                                }
                                foundItems.addPath(childPath);
                            }
                        }
                    }
                    break;
                }
                case "content": {
                    // Excludes are checked only against this tree's root URI, not inside the
                    // document tree. Listing failures here add no failed locations.
                    android.support.v4.provider.DocumentFile df = android.support.v4.provider.DocumentFile.fromTreeUri(context, pathUri);
                    // The tree URI is wrapped once, and scanDocumentTree walks it by document
                    // objects rather than by URI strings.
                    foundItems.merge(scanDocumentTree(df, callbacks));
                    break;
                }
                case "dbx": {
                    // Clients are looked up per account, using the URI authority.
                    DbxClientV2 client = DropboxClientCache.getClient(pathUri.getAuthority());
                    ListFolderResult pages = null;
                    // The first page comes from listFolder and later pages from listFolderContinue
                    // with the previous page's getCursor(). The loop repeats while getHasMore() is
                    // true. A failure on any page returns what was gathered so far, plus the
                    // location as a failed one.
                    do {
                        try {
                            if (pages == null) {
                                String path = pathUri.getPath();
                                // The Dropbox API names the root folder with an empty path, so "/"
                                // is mapped to "".
                                pages = path.equals("/")
                                        ? client.files().listFolder("")
                                        : client.files().listFolder(path);
                            } else {
                                pages = client.files().listFolderContinue(pages.getCursor());
                            }
                        } catch (DbxException e) {
                            if (callbacks != null) {
                                callbacks.onProblem(e.getLocalizedMessage());
                            }
                            foundItems.addFailedLocation(pathUriStr);
                            return foundItems;
                        }
                        // Entries that are neither folders nor files, such as deleted-entry
                        // metadata, are ignored.
                        for (com.dropbox.core.v2.files.Metadata item : pages.getEntries()) {
                            if (item instanceof FolderMetadata) {
                                // Child URIs append the encoded name to the location string, in
                                // the same form the file branch below uses.
                                foundItems.merge(scanLocation(pathUriStr + "/" + Uri.encode(item.getName()), excludeUris, callbacks));
                            } else if (item instanceof FileMetadata) {
                                String extension = org.apache.commons.io.FilenameUtils.getExtension(item.getName());
                                String type = MimeTypes.getMimeType(extension);
                                if (type != null) {
                                    boolean img = type.contains("image");
                                    boolean vid = type.contains("video");
                                    if ((img || vid) && (includeVideos || !vid)) {
                                        if (callbacks != null) {
                                            callbacks.onFound();
                                        }
                                        foundItems.addPath(pathUriStr + "/" + Uri.encode(item.getName()));
                                    }
                                }
                            }
                        }
                    } while (pages == null || pages.getHasMore());
                    break;
                }
                case "gdrive": {
                    // One Drive client per account, taken from the URI authority.
                    Drive drive = GoogleDriveClient.getDrive(context, pathUri.getAuthority());
                    String pageToken = null;
                    do {
                        FileList files;
                        try {
                            // The query has no parent or path filter, and the path of pathUri is
                            // not used, so every matching file in the account is collected, with
                            // ids only.
                            files = drive.files().list()
                                         .setFields("files(id),nextPageToken")
                                         .setPageToken(pageToken)
                                         .setQ(includeVideos ? "mimeType contains 'image/' or mimeType contains 'video/'" : "mimeType contains 'image/'")
                                         .execute();
                        } catch (UserRecoverableAuthIOException e) {
                            GoogleDriveClient.showAuthNotification(context, e.getIntent());
                            if (callbacks != null) {
                                callbacks.onProblem("Authentication required.");
                            }
                            foundItems.addFailedLocation(pathUriStr);
                            return foundItems;
                        } catch (IOException e) {
                            if (callbacks != null) {
                                StringWriter sw = new StringWriter();
                                e.printStackTrace(new PrintWriter(sw, true));
                                // Unlike the other branches, the full stack trace goes into the
                                // problem text.
                                callbacks.onProblem("Problem listing files. " + sw.getBuffer().toString());
                            }
                            foundItems.addFailedLocation(pathUriStr);
                            return foundItems;
                        }
                        List<com.google.api.services.drive.model.File> fileList = files.getFiles();
                        if (fileList != null) {
                            for (com.google.api.services.drive.model.File f : fileList) {
                                if (callbacks != null) {
                                    callbacks.onFound();
                                }
                                foundItems.addPath("gdrive://" + pathUri.getEncodedAuthority() + "/" + f.getId());
                            }
                        }
                        // A null next-page token marks the last page and ends the loop.
                        pageToken = files.getNextPageToken();
                    } while (pageToken != null);
                    break;
                }
                case "onedrv": {
                    // The client is not chosen by the URI authority. Only the path of pathUri
                    // selects what is listed.
                    IOneDriveClient client = OneDriveAuth.getClient();
                    // Without a client the location is only reported, not recorded as failed, so
                    // its stored items are not protected.
                    if (client != null) {
                        List<Option> query = new LinkedList<>();
                        if (includeVideos) {
                            query.add(new QueryOption("filter", "folder ne null or (file ne null and (image ne null or video ne null))"));
                        } else {
                            query.add(new QueryOption("filter", "folder ne null or (file ne null and image ne null)"));
                        }
                        query.add(new QueryOption("select", "name,folder,file"));
                        // The filter returns folders plus image files, and video files only with
                        // includeVideos. Only name, folder and file are selected.
                        // A failing page (e.g. a token the server no longer takes) returns what
                        // was gathered so far, plus the location as a failed one, as for Dropbox.
                        try {
                            IItemCollectionPage pages =
                                    client.getDrive().getRoot().getItemWithPath(pathUri.getPath()).getChildren().buildRequest(query).get();
                            do {
                                for (Item item : (List<Item>) pages.getCurrentPage()) {
                                    // Entries with folder set are recursed into, and those with file set
                                    // are added as media.
                                    if (item.folder != null) {
                                        foundItems.merge(scanLocation(pathUriStr + "/" + Uri.encode(item.name), excludeUris, callbacks));
                                    } else if (item.file != null) {
                                        if (callbacks != null) {
                                            callbacks.onFound();
                                        }
                                        foundItems.addPath(pathUriStr + "/" + Uri.encode(item.name));
                                    }
                                }
                                // A null next-page builder ends the loop after the current page.
                                IItemCollectionRequestBuilder nextPage = (IItemCollectionRequestBuilder) pages.getNextPage();
                                pages = nextPage == null ? null : nextPage.buildRequest().get();
                            } while (pages != null);
                        } catch (com.onedrive.sdk.core.ClientException e) {
                            if (callbacks != null) {
                                callbacks.onProblem(e.getLocalizedMessage());
                            }
                            foundItems.addFailedLocation(pathUriStr);
                            return foundItems;
                        }
                    } else if (callbacks != null) {
                        callbacks.onProblem("No Microsoft OneDrive client.");
                    }
                    break;
                }
            }
        }

        return foundItems;
    }

    /**
     * Recursively lists a document tree. It uses the provider's MIME type from getType instead of
     * the extension, applies no hidden, .nomedia or symlink checks, and records no failures. Paths
     * are the document URIs from getUri, so they match the rows that importUri and importVideo
     * store for them.
     */
    private PathSet scanDocumentTree(android.support.v4.provider.DocumentFile df, SourceCallbacks callbacks) {
        PathSet foundItems = new PathSet();
        android.support.v4.provider.DocumentFile[] children = df.listFiles();
        if (children != null) {
            for (android.support.v4.provider.DocumentFile child : children) {
                if (child.isDirectory()) {
                    foundItems.merge(scanDocumentTree(child, callbacks));
                    continue;
                }
                String mimeType = child.getType();
                // Documents whose provider reports no type cannot be classified and are skipped.
                if (mimeType == null) {
                    continue;
                }
                boolean imageFile = mimeType.contains("image");
                boolean videoFile = mimeType.contains("video");
                // Images are kept whatever includeVideos is. Videos are kept only when
                // includeVideos is set.
                if (imageFile) {
                    if (callbacks != null) {
                        callbacks.onFound();
                    }
                    foundItems.addPath(child.getUri().toString());
                } else if (includeVideos && videoFile) {
                    if (callbacks != null) {
                        callbacks.onFound();
                    }
                    foundItems.addPath(child.getUri().toString());
                }
            }
        }
        return foundItems;
    }

    /**
     * Reads an image through FileOps for any supported scheme and stores a photo record keyed by
     * uri.toString() exactly as given. Every metadata failure, including OutOfMemoryError and
     * StackOverflowError, reaches the caller as an IOException, so scanUris handles it like an I/O
     * problem and skips the item. syncParents additionally records Drive parent folders right
     * away.
     */
    public void importUri(Uri uri, boolean syncParents) throws IOException {
        DocumentFile file = FileOps.forUri(context, uri);
        Metadata metadata;
        InputStream in = new BufferedInputStream(file.openInputStream());
        // The stream is closed in finally, whether or not the read succeeds.
        try {
            metadata = ImageMetadataReader.readMetadata(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } catch (OutOfMemoryError e) {
            throw new IOException(e);
        } catch (StackOverflowError e) {
            throw new IOException(e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                throw e;
            }
        }

        GeoPoint location = ExifReader.extractLocation(metadata);
        // The same rule as scanFile: with metadataOnly set, an image without a location is neither
        // stored nor parent-synced.
        if (!metadataOnly || location != null) {
            String name = file.getName();
            Date date = ExifReader.extractDate(metadata, UTC);
            boolean isDate = true;
            // The flag passed to the store is true only when the date came from EXIF. Otherwise
            // the file's last-modified time is used with false.
            if (date == null) {
                date = new Date(file.getLastModified());
                isDate = false;
            }
            store.storePhotoRecord(folderId, uri.toString(), name, date, isDate, location);
            // scanUris passes false and records parents in bulk. Parent syncing happens only after
            // a record was stored and only for Drive files.
            if (syncParents && file instanceof GoogleDriveFile) {
                syncDriveFolder(uri, (GoogleDriveFile) file);
            }
        }
    }

    /**
     * Stores a video record keyed by uri.toString(). With metadataOnly set it returns before
     * opening the file, so no video record is written. The date comes from the container's date
     * tag when it can be read and parsed, and from the file's last-modified time otherwise.
     */
    public void importVideo(Uri uri, boolean syncParents) throws IOException {
        if (metadataOnly) {
            return;
        }
        DocumentFile file = FileOps.forUri(context, uri);
        String name = file.getName();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String creationTime = null;
        try {
            String scheme = uri.getScheme();
            // The retriever can open these schemes itself. Other schemes, such as smb, ftp or the
            // cloud ones, are read through CachingDataSource, which needs the MediaDataSource API
            // available from Android M.
            if (scheme.equals("content") || scheme.equals("file") ||
                    scheme.equals("http") || scheme.equals("https") || scheme.equals("rtsp")) {
                retriever.setDataSource(context, uri);
                creationTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Below Android M neither branch runs, so creationTime stays null and the
                // last-modified time is used.
                CachingDataSource cachingDataSource =
                        new CachingDataSource(context, file, 65536, null);
                retriever.setDataSource(cachingDataSource);
                creationTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            }
        } catch (RuntimeException e) {
            // Failures while opening or reading the source are only logged, and the video is still
            // stored with the fallback date.
            Log.d("MediaScanner", "Error setting data source.", e);
            creationTime = null;
        }
        retriever.release();
        Date date = null;
        if (creationTime != null) {
            try {
                // First the basic ISO form, compact digits with a T separator and milliseconds, is
                // tried, then the more lenient ISO date-time parser. If both fail, date stays
                // null.
                date = new Date(org.joda.time.DateTime.parse(creationTime, org.joda.time.format.ISODateTimeFormat.basicDateTime()).getMillis());
            } catch (IllegalArgumentException dte) {
                try {
                    // be forgiving
                    date = new Date(org.joda.time.DateTime.parse(creationTime, org.joda.time.format.ISODateTimeFormat.dateTimeParser()).getMillis());
                } catch (IllegalArgumentException iae) {
                    // give up
                }
            }
        }
        if (date == null) {
            date = new Date(file.getLastModified());
        }
        // The flag is passed as false and the location as null for every video record, even when a
        // creation time was parsed.
        store.storeVideoRecord(folderId, uri.toString(), name, date, false, null);
        if (syncParents && file instanceof GoogleDriveFile) {
            syncDriveFolder(uri, (GoogleDriveFile) file);
        }
    }

    /**
     * Links the file to its direct Drive parents, then walks up and saves each ancestor folder. An
     * IOException from getParents reaches the caller after the record has already been stored.
     */
    private void syncDriveFolder(Uri uri, GoogleDriveFile fileMeta) throws IOException {
        List<String> parents = fileMeta.getParents();
        Set<String> parentUris = new HashSet<>();
        if (parents != null) {
            for (String parentId : parents) {
                parentUris.add("gdrive://" + uri.getEncodedAuthority() + "/" + parentId);
            }
        }

        ((ParentFolderStore) store).setParentFolders(uri.toString(), parentUris);

        // add the parent folders and their ancestors
        syncDriveFolderTree(context, (ParentFolderStore) store, GoogleDriveClient.getDrive(context, uri.getAuthority()), parentUris);
    }

    /**
     * Saves each folder's name and parent links, then recurses into its parents until a folder has
     * none. Failed requests skip that folder and its ancestors without any report. An
     * authorization failure additionally posts a recovery notification.
     */
    private static void syncDriveFolderTree(Context context,
                                            ParentFolderStore store,
                                            Drive drive,
                                            Set<String> uriStrings) {
        for (String parentUriStr : uriStrings) {
            Uri parentUri = Uri.parse(parentUriStr);
            com.google.api.services.drive.model.File parent;
            try {
                parent = drive.files().get(parentUri.getLastPathSegment())
                              .setFields("name,parents")
                              .execute();
            } catch (UserRecoverableAuthIOException e) {
                GoogleDriveClient.showAuthNotification(context, e.getIntent());
                continue;
            } catch (IOException e) {
                continue;
            }
            List<String> thisParentIds = parent.getParents();
            Set<String> thisParentUris = new HashSet<>();
            if (thisParentIds != null) {
                for (String pid : thisParentIds) {
                    thisParentUris.add("gdrive://" + parentUri.getEncodedAuthority() + "/" + pid);
                }
            }
            // Saved before recursing, so this folder is kept even if a request for one of its
            // ancestors fails.
            store.save(parentUriStr, parent.getName(), thisParentUris);
            syncDriveFolderTree(context, store, drive, thisParentUris);
        }
    }
}
