/*
 * Builds the sorted folder lists for two browsers: one over folders already recorded in the
 * ObjectStore, and one over live storage locations. Both start from the store's folder candidates,
 * whose payloads are URI strings. Both add navigation entries of kind 19 that carry a path to open
 * next and a label. An empty start path produces the roots: grouped common prefixes of cached
 * folders, or configured local, document-tree, SMB, FTP, Dropbox, Google Drive and OneDrive roots.
 * A non-empty start path produces an up entry plus the children at that level, and each result is
 * sorted with FolderComparator before it is returned.
 */
package biz.pelterix.android.commons.folder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.widget.Toast;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.preview.ObjectStore;
import biz.pelterix.android.commons.cache.FolderCursor;
import biz.pelterix.android.commons.objects.FolderComparator;
import biz.pelterix.android.commons.objects.ParcelableObjectFolder;
import biz.pelterix.android.commons.storage.DriveStore;
import biz.pelterix.android.commons.storage.DropboxStore;
import biz.pelterix.android.commons.storage.NetworkDriveStore;
import biz.pelterix.android.commons.storage.OneDriveStore;
import biz.pelterix.android.commons.storage.ScanPaths;
import biz.pelterix.data.folder.FolderInfo;

import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.FileOps;
import eu.brisario.android.commons.files.GoogleDriveFile;
import eu.brisario.android.commons.ftp.FtpServers;
import eu.brisario.android.commons.storage.DropboxUris;
import eu.brisario.android.commons.storage.GoogleDriveUris;
import eu.brisario.android.commons.util.FtpHelper;
import eu.brisario.android.commons.util.SmbHelper;
import eu.brisario.android.commons.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FolderListFactory {
    /**
     * Lists cached folders under startPath using only the folder URIs the store has recorded; it
     * does not query the storage itself.
     */
    @SuppressLint("NewApi")
    public static List<FolderInfo> listCachedFolders(Context context, ObjectStore store, String startPath) {
        List<FolderInfo> folders = new ArrayList<>();
        List<FolderInfo> candidates = store.listFolderPaths(false);
        if (!startPath.isEmpty()) {
            String basePath = UriUtils.getBasePath(startPath);
            // With no base path there is nothing above startPath, so the up entry targets the
            // empty path, which is the root listing's start path.
            if (basePath == null) {
                basePath = "";
            }
            else {
                Uri prefixCandidateUri = Uri.parse(basePath);
                Set<Uri> uris = new HashSet<>();
                // Collects the cached URIs that share the base path's scheme and authority, so a
                // common prefix can be computed for that location.
                for (FolderInfo candidate: candidates) {
                    Uri uri = Uri.parse((String) candidate.getPayload());
                    if (prefixCandidateUri.getScheme().equals(uri.getScheme())) {
                        if (prefixCandidateUri.getAuthority().equals(uri.getAuthority())) {
                            uris.add(uri);
                        }
                    }
                }
                // For gdrive the store builds the shared key from the URIs; other schemes use
                // UriUtils.commonPrefix of the URIs.
                String prefix =
                    prefixCandidateUri.getScheme().equals("gdrive") ?
                        store.buildCacheKey(uris) : UriUtils.commonPrefix(uris);
                // When startPath's base equals the prefix's base, the up entry gets an empty path
                // and so leads back to the root listing.
                if (basePath.equals(UriUtils.getBasePath(prefix))) {
                    basePath = "";
                }
            }
            // Up entry labelled "..", with zero counts and no first item.
            folders.add(new ParcelableObjectFolder(19, basePath, "..", 0, 0, null));
            // Deeper cached folders are reduced to their next child level under startPath; the set
            // removes duplicates when several cached folders lie under the same child.
            Set<String> knownChildPaths = new HashSet<>();
            // Google Drive candidates on the same authority are first expanded by the store into
            // full URIs, and those URIs are matched against startPath.
            if (startPath.startsWith("gdrive:")) {
                Uri uri = Uri.parse(startPath);
                for (FolderInfo candidate: candidates) {
                    String base = (String) candidate.getPayload();
                    if (base.startsWith("gdrive:")) {
                        Uri candidateUri = Uri.parse(base);
                        if (candidateUri.getAuthority().equals(uri.getAuthority())) {
                            for (Uri expandedUri: store.expandUris(candidateUri)) {
                                base = expandedUri.toString();
                                if (base.startsWith(startPath)) {
                                    // The slash is appended before taking the base path; a match
                                    // means the candidate lies directly in startPath, so it is
                                    // listed itself.
                                    if (startPath.equals(UriUtils.getBasePath(base + "/"))) {
                                        folders.add(candidate);
                                    }
                                    else {
                                        String relativePath = base.substring(startPath.length());
                                        int index = relativePath.indexOf('/');
                                        if (index != -1) {
                                            knownChildPaths.add(startPath + relativePath.substring(0, index + 1));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                for (FolderInfo candidate: candidates) {
                    String base = (String) candidate.getPayload();
                    if (base.startsWith(startPath)) {
                        if (startPath.equals(UriUtils.getBasePath(base))) {
                            folders.add(candidate);
                        }
                        else {
                            String relativePath = base.substring(startPath.length());
                            if (base.startsWith("content")) {
                                // content URIs carry the path separator encoded as %2F
                                int index = relativePath.indexOf("%2F");
                                if (index != -1) {
                                    // index + 3 keeps the whole "%2F", e.g. the remainder
                                    // "DCIM%2FCamera" gives the child startPath + "DCIM%2F".
                                    knownChildPaths.add(startPath + relativePath.substring(0, index + 3));
                                }
                            }
                            else {
                                int index = relativePath.indexOf('/');
                                if (index != -1) {
                                    knownChildPaths.add(startPath + relativePath.substring(0, index + 1));
                                }
                            }
                        }
                    }
                }
            }
            // Each child path is labelled according to its scheme: document URIs ask the provider,
            // Google Drive looks up the cached folder by its last segment, and other schemes use
            // the last path segment. Children with a null or empty label are dropped.
            for (String childPath: knownChildPaths) {
                Uri uri = Uri.parse(childPath);
                String name;
                if (uri.getScheme().equals("content")) {
                    name = android.support.v4.provider.DocumentFile.fromSingleUri(context, uri).getName();
                }
                else if (uri.getScheme().equals("gdrive")) {
                    // Queried by authority and last path segment; the cursor is closed after its
                    // first row, if any, has been read.
                    FolderCursor cursor = store.queryFolder("gdrive://" + uri.getEncodedAuthority() + "/" + uri.getLastPathSegment());
                    name = cursor.moveToFirst() ? cursor.getFolderName() : null;
                    cursor.close();
                }
                else {
                    name = uri.getLastPathSegment();
                }
                if (name != null && !name.isEmpty()) {
                    folders.add(new ParcelableObjectFolder(19, childPath, name, 0, 0, null));
                }
            }
        }
        if (startPath.isEmpty() || folders.isEmpty()) {
            // Root listing: cached folders are grouped by scheme and authority, and each group
            // yields one root entry at its common prefix.
            Map<String,Set<Uri>> map = new HashMap<>();
            for (FolderInfo candidate: candidates) {
                Uri uri = Uri.parse((String) candidate.getPayload());
                String key = uri.getScheme() + ":" + uri.getAuthority();
                Set<Uri> uriSet = map.get(key);
                if (uriSet == null) {
                    uriSet = new HashSet<>();
                    map.put(key, uriSet);
                }
                uriSet.add(uri);
            }
            Set<String> basePaths = new HashSet<>();
            for (Map.Entry<String,Set<Uri>> entry: map.entrySet()) {
                String prefix;
                String name;
                if (entry.getKey().startsWith("gdrive:")) {
                    // The label is built by looking up each ID in the key's path, e.g.
                    // "/Photos/2020/" before the trailing slash is cut; an ID whose row has no
                    // name adds "?/", and an ID with no row adds nothing.
                    prefix = store.buildCacheKey(entry.getValue());
                    Uri uri = Uri.parse(prefix);
                    name = "/";
                    for (String id: uri.getPathSegments()) {
                        FolderCursor cursor = store.queryFolder(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/" + id);
                        if (cursor.moveToFirst()) {
                            String folderName = cursor.getFolderName();
                            if (folderName == null) {
                                name += "?/";
                            }
                            else {
                                name += folderName + "/";
                            }
                        }
                        cursor.close();
                    }
                }
                else {
                    prefix = UriUtils.commonPrefix(entry.getValue());
                    // Document URIs are labelled by their document ID; a prefix that is not a
                    // document URI throws, and the label then stays null and becomes empty below.
                    if (prefix.startsWith("content")) {
                        name = null;
                        try {
                            name = DocumentsContract.getDocumentId(Uri.parse(prefix));
                        }
                        catch (IllegalArgumentException e) {
                            // ignore
                        }
                    }
                    else {
                        // Other schemes are labelled by the decoded path of the prefix.
                        name = Uri.parse(prefix).getPath();
                    }
                }
                // Recorded so that cached folders whose payload is exactly a group's prefix are
                // listed next to its root entry.
                basePaths.add(prefix);
                if (name == null) {
                    name = "";
                }
                else if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                folders.add(new ParcelableObjectFolder(19, prefix, name, 0, 0, null));
            }
            for (FolderInfo candidate: candidates) {
                String path = (String) candidate.getPayload();
                if (basePaths.contains(path)) {
                    folders.add(candidate);
                }
            }
        }
        Collections.sort(folders, new FolderComparator(false));
        return folders;
    }

    /**
     * Lists live storage under startPath by querying the file systems and services directly; an
     * empty start path lists every configured root instead. Failures are shown as toasts through
     * runOnUiThread, so this may run off the UI thread, and each failed step leaves its part out
     * of the list.
     */
    public static List<FolderInfo> listStorageFolders(Activity activity, ObjectStore store, String startPath) {
        List<FolderInfo> folders = new ArrayList<>();
        List<FolderInfo> candidates = store.listFolderPaths(false);
        if (startPath.isEmpty()) {
            Set<String> basePaths = new HashSet<>();
            for (String path: ScanPaths.getScanPaths(activity)) {
                // Local scan paths become file URIs with a trailing slash; the same key goes into
                // basePaths, so a cached folder recorded under exactly that key is listed as well.
                String key = Uri.fromFile(new File(path)).toString() + "/";
                folders.add(new ParcelableObjectFolder(19, key, path, 0, 0, null));
                basePaths.add(key);
            }
            // Persisted grants are only read on API 19 and up, where getPersistedUriPermissions
            // exists.
            if (Build.VERSION.SDK_INT >= 19) {
                for (UriPermission persistedUriPermission: activity.getContentResolver().getPersistedUriPermissions()) {
                    Uri uri = persistedUriPermission.getUri();
                    List<String> segments = uri.getPathSegments();
                    String name = "";
                    if (segments != null) {
                        if (segments.size() > 1) {
                            if ("tree".equals(segments.get(0))) {
                                name = segments.get(1);
                            }
                        }
                    }
                    // A grant that is not on a tree, such as one on a single document, is no
                    // folder to list.
                    if (name.isEmpty()) {
                        continue;
                    }
                    // Turns a tree grant into its root document URI, e.g. the tree ID
                    // "primary:DCIM" gives uri + "/document/primary%3ADCIM%2F".
                    String path = uri.toString() + "/document/" + Uri.encode(segments.get(1)) + "%2F";
                    folders.add(new ParcelableObjectFolder(19, path, name, 0, 0, null));
                    basePaths.add(path);
                }
            }
            for (String path: NetworkDriveStore.getNetworkDrives(activity)) {
                Uri uri = SmbHelper.parseSmbUri(path);
                path = uri.getPath();
                // Only the label loses its trailing slash; the key keeps the full URI.
                if (path.charAt(path.length() - 1) == '/') {
                    path = path.substring(0, path.length() - 1);
                }
                String key = uri.toString();
                folders.add(new ParcelableObjectFolder(19, key, path, 0, 0, null));
                basePaths.add(key);
            }
            for (String path: FtpServers.getServers(activity)) {
                Uri uri = FtpHelper.parseFtpUri(path);
                // FTP roots, and Dropbox roots below, are keyed as their URI plus a trailing slash
                // and labelled with the URI path.
                String key = uri.toString() + "/";
                folders.add(new ParcelableObjectFolder(19, key, uri.getPath(), 0, 0, null));
                basePaths.add(key);
            }
            for (String path: DropboxStore.getDropboxes(activity)) {
                Uri uri = DropboxUris.fromString(path);
                String key = uri.toString() + "/";
                folders.add(new ParcelableObjectFolder(19, key, uri.getPath(), 0, 0, null));
                basePaths.add(key);
            }
            for (String path: DriveStore.getDrives(activity)) {
                // Each Drive account's root is its URI plus "/root"; the label is fetched from the
                // service, and a failed fetch leaves it empty.
                path = GoogleDriveUris.fromString(path).toString() + "/root";
                String name;
                GoogleDriveFile file = new GoogleDriveFile(activity, Uri.parse(path));
                try {
                    name = file.getName();
                }
                catch (IOException e) {
                    name = "";
                }
                folders.add(new ParcelableObjectFolder(19, path, name, 0, 0, null));
                basePaths.add(path);
            }
            for (String path: OneDriveStore.getOneDrives(activity)) {
                Uri uri = Uri.parse("onedrv:///");
                String key = uri.toString();
                folders.add(new ParcelableObjectFolder(19, key, uri.getPath(), 0, 0, null));
                basePaths.add(key);
            }
            // Cached folders whose payload equals a root key are added alongside that root.
            for (FolderInfo candidate: candidates) {
                String path = (String) candidate.getPayload();
                if (basePaths.contains(path)) {
                    folders.add(candidate);
                }
            }
        }
        else {
            // Entry labelled "..." with an empty path, which reopens the root listing.
            folders.add(new ParcelableObjectFolder(19, "", "...", 0, 0, null));
            final Uri baseUri = Uri.parse(startPath);
            DocumentFile baseDirectory = null;
            try {
                // FileOps resolves the URI to a DocumentFile; if that fails, a toast shows the
                // error and only the "..." entry is listed.
                baseDirectory = FileOps.forUri(activity, baseUri);
            }
            catch (IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            if (baseDirectory != null) {
                List<DocumentFile> directories = null;
                try {
                    // Each DocumentFile returned here becomes a ".." entry pointing at it.
                    directories = baseDirectory.getParentFile();
                }
                catch (IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                if (directories != null) {
                    for (DocumentFile file: directories) {
                        String childPath = file.getUri().toString();
                        // Directory URIs get the separator their scheme uses: "/" for file,
                        // Dropbox, OneDrive and FTP, "%2F" for document URIs, and nothing for
                        // other schemes.
                        if (childPath.startsWith("file:") ||
                            childPath.startsWith("dbx:") ||
                            childPath.startsWith("onedrv:") ||
                            childPath.startsWith("ftp:")) {
                            childPath += "/";
                        }
                        else {
                            if (childPath.startsWith("content:")) {
                                childPath += "%2F";
                            }
                        }
                        folders.add(new ParcelableObjectFolder(19, childPath, "..", 0, 0, null));
                    }
                }
                List<DocumentFile> files = null;
                try {
                    files = baseDirectory.listFiles();
                }
                catch (IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                if (files != null) {
                    for (DocumentFile file: files) {
                        String name;
                        try {
                            name = file.getName();
                        }
                        catch (IOException e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                            // When a name cannot be read, the localized unknown title is used so
                            // that the entry is still listed.
                            name = activity.getResources().getString(R.string.title_unknown);
                        }
                        String childPath = file.getUri().toString();
                        // The same separator rule is applied here, so the child path can equal a
                        // cached payload in the check below.
                        if (childPath.startsWith("file:") ||
                            childPath.startsWith("dbx:") ||
                            childPath.startsWith("onedrv:") ||
                            childPath.startsWith("ftp:")) {
                            childPath += "/";
                        }
                        else {
                            if (childPath.startsWith("content:")) {
                                childPath += "%2F";
                            }
                        }
                        folders.add(new ParcelableObjectFolder(19, childPath, name, 0, 0, null));
                        // A cached folder whose payload equals the child path is listed as well,
                        // next to the navigation entry for it.
                        for (FolderInfo candidate: candidates) {
                            if (childPath.equals(candidate.getPayload())) {
                                folders.add(candidate);
                            }
                        }
                    }
                }
            }
        }
        // Both branches end here, so the result is sorted once after every entry has been added.
        Collections.sort(folders, new FolderComparator(false));
        return folders;
    }
}
