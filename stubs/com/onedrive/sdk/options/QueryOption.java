// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.options;

/** An option sent in the query string as name=value (for example select, filter). */
public class QueryOption extends Option {

    public QueryOption(String name, String value) {
        super(name, value);
    }
}
