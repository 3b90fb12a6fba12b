// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.extensions;

import java.util.List;

public interface IThumbnailSetCollectionPage {

    List<ThumbnailSet> getCurrentPage();
}
