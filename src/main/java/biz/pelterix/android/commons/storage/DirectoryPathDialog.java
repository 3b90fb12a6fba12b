/*
 * Lets the user type a directory path and, on OK, stores it in the scan or ignore sets kept by
 * ScanPaths, then asks the host activity to refresh. newInstance packs the original path and an
 * operation code into the arguments. onCreateDialog prefills the field from saved state or from
 * those arguments. onClick reads the field, normalizes it, updates the chosen set and calls
 * RefreshListener.onRefresh. The arguments' path never changes, so replace operations always
 * remove the entry the dialog was opened for, whatever the user typed.
 */
package biz.pelterix.android.commons.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import java.io.File;
import java.util.Set;

import biz.pelterix.android.commons.R;

public class DirectoryPathDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Created anew in every onCreateDialog; onClick and onSaveInstanceState read it, so they rely
     * on the dialog having been built first.
     */
    private EditText pathField;

    /**
     * path is both the prefill text and, for operations 2 and 4, the exact stored entry that gets
     * removed; it may be null when adding.
     */
    public static DirectoryPathDialog newInstance( String path, int operation ) {
        DirectoryPathDialog dialog = new DirectoryPathDialog();
        Bundle b = new Bundle();
        b.putSerializable("path", path);
        b.putInt("operation", operation);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        pathField = new EditText(getActivity());

        String path = null;
        // Saved text takes precedence over the arguments, so edits survive a configuration change.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
        } else {
            Bundle b = getArguments();
            path = b.getString("path");
        }
        if (path != null) {
            pathField.setText(path);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.title_directory_path))
                .setView(pathField)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        String dir = pathField.getText().toString();
        if (!dir.isEmpty()) {
            // File.getPath collapses repeated and trailing separators, so "/sdcard//music/" is
            // stored as "/sdcard/music" and matches an entry typed without them.
            dir = new File(dir).getPath();
            if (!dir.isEmpty()) {
                Activity activity = getActivity();
                // An operation code outside 1 to 4 stores nothing, but the refresh below still
                // runs.
                switch (getArguments().getInt("operation")) {
                    case 1: // add a scan path
                        Set<String> paths = ScanPaths.getStoredScanPaths(activity);
                        paths.add(dir);
                        ScanPaths.setScanPaths(activity, paths);
                        break;
                    case 2: // replace a scan path
                        paths = ScanPaths.getStoredScanPaths(activity);
                        // If the user left the text unchanged, removing and re-adding the same
                        // string leaves the set as it was.
                        paths.remove(getArguments().getString("path"));
                        paths.add(dir);
                        ScanPaths.setScanPaths(activity, paths);
                        break;
                    case 3: // add an ignore path
                        paths = ScanPaths.getStoredIgnorePaths(activity);
                        paths.add(dir);
                        ScanPaths.setIgnorePaths(activity, paths);
                        break;
                    case 4: // replace an ignore path
                        paths = ScanPaths.getStoredIgnorePaths(activity);
                        paths.remove(getArguments().getString("path"));
                        paths.add(dir);
                        ScanPaths.setIgnorePaths(activity, paths);
                        break;
                }

                // The hosting activity must implement RefreshListener, or this cast throws
                // ClassCastException.
                RefreshListener listener = (RefreshListener) activity;
                listener.onRefresh();
            }
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        // Only the field text is saved; the original path stays in the arguments for the removal
        // step.
        outState.putString("path", pathField.getText().toString());
    }
}
