// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.extensions;

import java.util.Calendar;

/** A file or folder. Fields left null are not sent on update/create. */
public class Item {

    public String id;

    public String name;

    public Long size;

    public Calendar lastModifiedDateTime;

    /** Set when the item is a file. */
    public File file;

    /** Set when the item is a folder. */
    public Folder folder;
}
