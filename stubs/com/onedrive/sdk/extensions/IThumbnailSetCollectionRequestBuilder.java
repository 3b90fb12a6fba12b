// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.options.Option;

import java.util.List;

public interface IThumbnailSetCollectionRequestBuilder {

    IThumbnailSetCollectionRequest buildRequest();

    IThumbnailSetCollectionRequest buildRequest(List<Option> options);
}
