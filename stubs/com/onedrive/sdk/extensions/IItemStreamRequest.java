// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.io.InputStream;

public interface IItemStreamRequest {

    /** GET the content; the caller closes the stream. */
    InputStream get() throws ClientException;

    /** PUT the content (creates or replaces the file); returns the item. */
    Item put(byte[] fileContents) throws ClientException;
}
