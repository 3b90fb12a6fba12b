/*
 * Relays file operation progress from the operation service to a FileOperationDialog, on the
 * handler's thread. Only result code 28382 is handled. For that code, any error is added to the
 * dialog first and then the progress counts are updated.
 */
package eu.brisario.eagleeye;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

@SuppressLint("ParcelCreator")
public class ObjectOperationProgressReceiver extends ResultReceiver {

    final FileOperationDialog listener;

    ObjectOperationProgressReceiver(final FileOperationDialog listener, final Handler handler) {
        super(handler);
        this.listener = listener;
    }
    
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode == 28382) {
            final int finished = resultData.getInt("finished");
            final int total = resultData.getInt("total");
            final String error = resultData.getString("error");
            // Defaults to an empty string, so the dialog never gets a null name even when the key
            // is missing.
            final String lastName = resultData.getString("objectname", "");
            // The error is recorded before the progress update, so the dialog already has it when
            // it refreshes.
            if (error != null) {
            	listener.addErrorMessage(lastName, error);
            }
            listener.updateProgress(finished, total, lastName);
        }
    }
}
