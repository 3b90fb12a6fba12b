/*
 * Lists the stored network drives as rows with delete and edit buttons, and opens
 * NetworkDriveDialog to add or change a drive. onCreateView and refresh both rebuild the rows
 * through loadNetworkDrives from NetworkDriveStore. Delete removes the entry and its row in place.
 * Edit loads the stored password and passes all four values to the dialog, which replaces the old
 * entry.
 */
package biz.pelterix.android.commons.storage;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import biz.pelterix.android.commons.R;

import eu.brisario.crypto.CipherException;
import eu.brisario.android.commons.util.SmbHelper;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDrivesFragment extends Fragment {
    public static Fragment newInstance() {
        NetworkDrivesFragment fragment = new NetworkDrivesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_network_drives, container, false);
        final ViewGroup dirs = (ViewGroup) v.findViewById(R.id.networkDirs);
        loadNetworkDrives(dirs);

        final Button addNetworkDir = (Button) v.findViewById(R.id.addNetworkDir);
        addNetworkDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All-null arguments give the dialog an empty form for a new drive.
                NetworkDriveDialog dialog = NetworkDriveDialog.newInstance(null, null, null, null);
                dialog.show(getActivity().getFragmentManager(), "Network Dir Dialog");
            }
        });
        return v;
    }

    public void refresh() {
        ViewGroup dirs = (ViewGroup) getView().findViewById(R.id.networkDirs);
        loadNetworkDrives(dirs);
    }

    private void loadNetworkDrives(final ViewGroup container) {
        // Clearing first keeps repeated refreshes from duplicating rows.
        container.removeAllViews();
        Set<String> networkDrives = NetworkDriveStore.getNetworkDrives(getActivity());
        // The store returns a HashSet, so row order is unspecified and not sorted.
        for (String storedAccount : networkDrives) {
            final String domain;
            final String serverSharePath;
            final String user;
            try {
                JSONObject json = new JSONObject(storedAccount);
                domain = json.getString("domain");
                serverSharePath = json.getString("serverSharePath");
                user = json.getString("username");
            } catch (JSONException e) {
                continue;
            }
            final View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_dir, null, false);
            TextView pathView = (TextView) v.findViewById(R.id.path);
            // A set domain is shown as a prefix. Domain WORK with path srv/share/ shows
            // "WORK;srv/share/", and an empty domain shows only "srv/share/".
            if ((domain == null) || (domain.equals(""))) {
                pathView.setText(serverSharePath);
            } else {
                pathView.setText(domain + ";" + serverSharePath);
            }

            ImageButton delete = (ImageButton) v.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is removed only after the store update succeeds. On a JSON error a
                    // toast is shown and the row stays.
                    try {
                        NetworkDriveStore.removeNetworkDrive(getActivity(), domain, serverSharePath, user);
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    container.removeView(v);
                }
            });
            ImageButton edit = (ImageButton) v.findViewById(R.id.edit);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If loading throws CipherException, plainText stays null and the dialog's
                    // password field opens empty.
                    String plainText = null;
                    try {
                        plainText = SmbHelper.loadPassword(getActivity(), domain, serverSharePath, user, SmbHelper.getKey(getActivity()));
                    } catch (CipherException e) {
                       // ignored
                    }

                    NetworkDriveDialog dialog = NetworkDriveDialog.newInstance(domain, serverSharePath, user, plainText);
                    dialog.show(getActivity().getFragmentManager(), "Network Drive Dialog");
                }
            });
            container.addView(v);
        }
    }
}
