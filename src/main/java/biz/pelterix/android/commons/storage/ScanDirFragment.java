/*
 * Manages two lists, folders to scan and folders to ignore, each built from detected storage plus
 * the paths stored by ScanPaths. Detected rows have edit and delete disabled. Stored rows can be
 * deleted in place or edited through DirectoryPathDialog. Add buttons open that dialog with an
 * empty path. Reset buttons clear the stored paths and rebuild the list. refresh rebuilds both
 * lists from the fragment's current view.
 */
package biz.pelterix.android.commons.storage;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import biz.pelterix.android.commons.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ScanDirFragment extends Fragment {
    public static Fragment newInstance() {
        ScanDirFragment fragment = new ScanDirFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scan_dir_manager, container, false);
        final ViewGroup scanDirs = (ViewGroup) v.findViewById(R.id.scanDirs);
        refreshScanDirs(scanDirs);

        Button addScanDirButton = (Button) v.findViewById(R.id.addScanDir);
        addScanDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second argument differs per action: 1 to add a scan path, 2 to edit one, 3
                // and 4 to add and edit an ignore path. DirectoryPathDialog decides what each
                // value means.
                DialogFragment dialog = DirectoryPathDialog.newInstance("", 1);
                // Not cancelable, so back or an outside tap does not dismiss it; only the dialog's
                // own buttons close it.
                dialog.setCancelable(false);
                dialog.show(getActivity().getFragmentManager(), "ScanDirDialog");
            }
        });

        Button resetScanDirsButton = (Button) v.findViewById(R.id.scanDirsDefault);
        resetScanDirsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the stored scan paths are cleared. Mounted storage rows come from
                // getMountedStoragePaths and reappear on the rebuild.
                ScanPaths.clearScanPaths(getActivity());
                refreshScanDirs(scanDirs);
            }
        });

        final ViewGroup ignoreDirs = (ViewGroup) v.findViewById(R.id.ignoreDirs);
        refreshIgnoreDirs(ignoreDirs);

        Button addIgnoreDirButton = (Button) v.findViewById(R.id.addIgnoreDir);
        addIgnoreDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialog = DirectoryPathDialog.newInstance("", 3);
                dialog.setCancelable(false);
                dialog.show(getActivity().getFragmentManager(), "IgnoreDirDialog");
            }
        });

        Button resetIgnoreDirsButton = (Button) v.findViewById(R.id.ignoreDirsDefault);
        resetIgnoreDirsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanPaths.clearIgnorePaths(getActivity());
                refreshIgnoreDirs(ignoreDirs);
            }
        });
        return v;
    }

    /**
     * Mounted storage paths are listed first in sorted order, followed by the separately sorted
     * stored paths, so the two groups never interleave.
     */
    private void refreshScanDirs(final ViewGroup container) {
        container.removeAllViews();

        // Copied into an ArrayList because Collections.sort needs a List. Sorting puts
        // /storage/sdcard before /storage/usb.
        List<String> paths = new ArrayList<>(ScanPaths.getMountedStoragePaths());

        Collections.sort(paths);
        for(final String path: paths) {
            View inflatedView = LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_dir, null);
            TextView pathView = (TextView) inflatedView.findViewById(R.id.path);
            pathView.setText(path);
            View deleteButton = inflatedView.findViewById(R.id.delete);
            // Detected storage cannot be removed or renamed here, so both buttons are disabled and
            // get no listener.
            deleteButton.setEnabled(false);
            View editButton = inflatedView.findViewById(R.id.edit);
            editButton.setEnabled(false);
            container.addView(inflatedView);
        }

        List<String> scanDirs = new ArrayList<>(ScanPaths.getStoredScanPaths(getActivity()));
        Collections.sort(scanDirs);
        for(final String path: scanDirs) {
            final View inflatedView = LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_dir, null);
            TextView pathView = (TextView) inflatedView.findViewById(R.id.path);
            pathView.setText(path);
            ImageButton deleteButton = (ImageButton) inflatedView.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the stored set again at click time instead of using the rendered list,
                    // so deletions made from other rows in the meantime are kept.
                    Set<String> scanPaths = ScanPaths.getStoredScanPaths(getActivity());
                    scanPaths.remove(path);
                    ScanPaths.setScanPaths(getActivity(), scanPaths);
                    // Only this row is dropped; the rest of the list is not rebuilt.
                    container.removeView(inflatedView);
                }
            });
            ImageButton editButton = (ImageButton) inflatedView.findViewById(R.id.edit);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogFragment dialog = DirectoryPathDialog.newInstance(path, 2);
                    dialog.setCancelable(false);
                    dialog.show(getActivity().getFragmentManager(), "ScanDirDialog");
                }
            });
            container.addView(inflatedView);
        }
    }

    private void refreshIgnoreDirs(final ViewGroup container) {
        container.removeAllViews();

        // Mirrors the scan list: unmounted storage rows come first and cannot be changed, then the
        // stored ignore paths follow with working buttons.
        List<String> unmountedStoragePaths = new ArrayList<>(ScanPaths.getUnmountedStoragePaths());
        Collections.sort(unmountedStoragePaths);
        for(final String path: unmountedStoragePaths) {
            View inflatedView = LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_dir, null);
            TextView pathView = (TextView) inflatedView.findViewById(R.id.path);
            pathView.setText(path);
            View deleteButton = inflatedView.findViewById(R.id.delete);
            deleteButton.setEnabled(false);
            View editButton = inflatedView.findViewById(R.id.edit);
            editButton.setEnabled(false);
            container.addView(inflatedView);
        }

        List<String> ignoreDirs = new ArrayList<>(ScanPaths.getStoredIgnorePaths(getActivity()));
        Collections.sort(ignoreDirs);
        for(final String path: ignoreDirs) {
            final View inflatedView = LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_dir, null);
            TextView pathView = (TextView) inflatedView.findViewById(R.id.path);
            pathView.setText(path);
            ImageButton deleteButton = (ImageButton) inflatedView.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same read, change and write as for scan paths, applied to the ignore
                    // set.
                    Set<String> ignorePaths = ScanPaths.getStoredIgnorePaths(getActivity());
                    ignorePaths.remove(path);
                    ScanPaths.setIgnorePaths(getActivity(), ignorePaths);
                    container.removeView(inflatedView);
                }
            });
            ImageButton editButton = (ImageButton) inflatedView.findViewById(R.id.edit);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogFragment dialog = DirectoryPathDialog.newInstance(path, 4);
                    dialog.setCancelable(false);
                    dialog.show(getActivity().getFragmentManager(), "IgnoreDirDialog");
                }
            });
            container.addView(inflatedView);
        }
    }

    /**
     * getView must be non-null, so this only works between onCreateView and the destruction of the
     * view.
     */
    public void refresh() {
        refreshScanDirs((ViewGroup) getView().findViewById(R.id.scanDirs));
        refreshIgnoreDirs((ViewGroup) getView().findViewById(R.id.ignoreDirs));
    }
}
