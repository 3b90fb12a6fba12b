/*
 * Records the set of parent folders for one data URI, on top of what FolderStore offers.
 */
package biz.pelterix.android.commons.preview;

import java.util.Set;

/**
 * The folders table of the store (gdrive parent folders), as MediaScanner and FolderFilter use it.
 */
public interface ParentFolderStore extends FolderStore {

    void setParentFolders(String dataUri, Set<String> parents);

}
