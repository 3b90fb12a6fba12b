/*
 * Callback that receives an image Uri and its read caption.
 */
package eu.brisario.android.commons.metadata;

import android.net.Uri;

public interface CaptionCallback {
    void onCaptionRead(Uri uri, String caption);
}
