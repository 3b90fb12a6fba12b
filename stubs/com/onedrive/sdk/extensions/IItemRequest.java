// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

public interface IItemRequest {

    /** GET the item's metadata. */
    Item get() throws ClientException;

    /** PATCH the fields set in the item (for example name); returns the updated item. */
    Item update(Item sourceItem) throws ClientException;

    /** DELETE the item. */
    void delete() throws ClientException;
}
