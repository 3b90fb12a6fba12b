/*
 * Progress callbacks for a file operation, keyed by task id.
 */
package eu.brisario.android.commons.files;

import android.net.Uri;

public interface FileOpListener {
    void onStarted(int taskId);

    void onProgress(int taskId);

    void onCompleted(int taskId, Uri target);

    void onFailed(int taskId);
}
