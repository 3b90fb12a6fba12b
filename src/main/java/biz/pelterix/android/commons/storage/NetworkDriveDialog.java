/*
 * Edits one network drive entry (domain, share path, user, password) in an alert dialog.
 * newInstance stores the original values as arguments. onCreateDialog fills the four fields from
 * saved state after recreation, and otherwise from those arguments. onSaveInstanceState writes the
 * current text back. On OK, onClick removes the entry named by the original arguments, normalizes
 * the typed values, re-adds them through NetworkDriveStore, and then has the hosting
 * NetworkDrivesActivity reload its list. Cancel has no listener, so nothing is stored.
 */
package biz.pelterix.android.commons.storage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import biz.pelterix.android.commons.R;

import eu.brisario.crypto.CipherException;

import org.json.JSONException;

public class NetworkDriveDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private EditText domainInput;
    private EditText serverSharePathInput;
    private EditText usernameInput;
    private EditText passwordInput;

    /**
     * All-null values open an empty form for a new drive. The same four keys are read in
     * onCreateDialog and onClick, so a renamed key must change in all three places.
     */
    public static NetworkDriveDialog newInstance(String domain, String serverSharePath, String username, String password) {
        NetworkDriveDialog dialog = new NetworkDriveDialog();
        Bundle args = new Bundle();
        args.putSerializable("domain", domain);
        args.putSerializable("serverSharePath", serverSharePath);
        args.putSerializable("username", username);
        args.putSerializable("password", password);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_network_drive, null, false);
        domainInput = (EditText) v.findViewById(R.id.domain);
        serverSharePathInput = (EditText) v.findViewById(R.id.serverSharePath);
        usernameInput = (EditText) v.findViewById(R.id.username);
        passwordInput = (EditText) v.findViewById(R.id.password);
        // Saved state is read before the arguments, so text typed before recreation is not
        // overwritten by the original values.
        if(savedInstanceState != null) {
            domainInput.setText(savedInstanceState.getString("domain"));
            serverSharePathInput.setText(savedInstanceState.getString("serverSharePath"));
            usernameInput.setText(savedInstanceState.getString("username"));
            passwordInput.setText(savedInstanceState.getString("password"));
        } else {
            Bundle args = getArguments();
            domainInput.setText(args.getString("domain"));
            serverSharePathInput.setText(args.getString("serverSharePath"));
            usernameInput.setText(args.getString("username"));
            passwordInput.setText(args.getString("password"));
        }
        return  new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_network_drive)
                .setView(v)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("domain", domainInput.getText().toString());
        outState.putString("serverSharePath", serverSharePathInput.getText().toString());
        outState.putString("username", usernameInput.getText().toString());
        outState.putString("password", passwordInput.getText().toString());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Removing by the original values first makes OK act as a replace. Changing the path from
        // srv/a/ to srv/b/ drops the srv/a/ entry and its credentials before srv/b/ is added.
        Bundle old = getArguments();
        try {
            NetworkDriveStore.removeNetworkDrive(getActivity(), old.getString("domain"), old.getString("serverSharePath"), old.getString("username"));
        } catch (JSONException e) {
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        String domain = domainInput.getText().toString().trim();
        String serverSharePath = serverSharePathInput.getText().toString().trim();
        // Appends a missing trailing slash to a non-empty path, so "srv/share" and "srv/share/"
        // are both stored as "srv/share/" and build the same entry.
        if(!serverSharePath.isEmpty() && serverSharePath.charAt(serverSharePath.length() - 1) != '/') {
            serverSharePath = serverSharePath + "/";
        }
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        // A drive is added if at least one field is non-empty after trimming. Clearing all four
        // fields and pressing OK therefore only deletes the old entry.
        if(!domain.isEmpty() || !serverSharePath.isEmpty() || !username.isEmpty() || !password.isEmpty()) {
            try {
                NetworkDriveStore.addNetworkDrive(getActivity(), domain, serverSharePath, username, password);
            } catch (JSONException e) {
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            } catch (CipherException e) {
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // The cast requires the dialog to be shown from a NetworkDrivesActivity; any other host
        // throws ClassCastException here.
        NetworkDrivesActivity activity = (NetworkDrivesActivity) getActivity();
        activity.refreshList();
    }
}
