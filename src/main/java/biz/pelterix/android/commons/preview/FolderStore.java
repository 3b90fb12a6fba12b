/*
 * Interface through which preview code reads a folder by URI as a cursor, derives cache keys and
 * expanded URI sets, and records or removes folder membership.
 */
package biz.pelterix.android.commons.preview;

import android.net.Uri;

import biz.pelterix.android.commons.cache.FolderCursor;

import java.util.Set;

public interface FolderStore {

    FolderCursor queryFolder(String folderUri);

    String buildCacheKey(Set<Uri> uris);

    Set<Uri> expandUris(Uri uri);

    void save(String folderUri, String name, Set<String> parentFolders);

    void removeFromFolders(String dataUri, Set<String> parentFolders);

}
