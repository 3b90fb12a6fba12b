package biz.pelterix.android.commons.preview;

import android.net.Uri;

import biz.pelterix.android.commons.cache.FolderCursor;

import java.util.Set;

public interface FolderStore {

    FolderCursor getProvider(String path);

    String buildCacheKey(Set<Uri> uris);

    Set<Uri> expandUris(Uri uri);

    void save(String scheme, String path, Set<String> savedRefs);

    void removeFromFolders(String path, Set<String> removedRefs);

}
