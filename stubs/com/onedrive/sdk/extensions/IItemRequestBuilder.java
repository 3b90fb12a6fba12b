// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.options.Option;

import java.util.List;

public interface IItemRequestBuilder {

    IItemRequest buildRequest();

    IItemRequest buildRequest(List<Option> options);

    /** The item at a path below this one (/drive/root:/a/b:); an empty path or "/" is this item. */
    IItemRequestBuilder getItemWithPath(String path);

    IItemCollectionRequestBuilder getChildren();

    IItemStreamRequestBuilder getContent();

    IThumbnailSetCollectionRequestBuilder getThumbnails();
}
