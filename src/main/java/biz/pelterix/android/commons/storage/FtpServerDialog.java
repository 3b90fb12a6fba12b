/*
 * Edits one FTP server entry: server, path, username, password and an FTPS flag. newInstance
 * stores the entry's original values as arguments. onCreateDialog fills the form from saved state
 * or from those arguments, and onSaveInstanceState keeps unsaved input across recreation. On OK,
 * onClick deletes the entry named by the original arguments through FtpServers, adds one built
 * from the form, and makes FtpServersActivity redraw its list. The activity hosting this dialog
 * must therefore be an FtpServersActivity.
 */
package biz.pelterix.android.commons.storage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;

import biz.pelterix.android.commons.R;
import eu.brisario.android.commons.ftp.FtpServers;
import eu.brisario.crypto.CipherException;

public class FtpServerDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private EditText serverField;
    private EditText pathField;
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox ftpsCheckBox;

    /**
     * All strings may be null, as when adding a new server; password only prefills the form, since
     * removal does not use it.
     */
    public static FtpServerDialog newInstance( String server, String path, String username, String password, boolean ftps ) {
        FtpServerDialog dialog = new FtpServerDialog();
        Bundle b = new Bundle();
        b.putSerializable("server", server);
        b.putSerializable("path", path);
        b.putSerializable("username", username);
        b.putSerializable("password", password);
        b.putBoolean("ftps", ftps);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because AlertDialog.Builder.setView attaches it to the dialog.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_ftp_server, null, false);
        serverField = (EditText) root.findViewById(R.id.server);
        pathField = (EditText) root.findViewById(R.id.path);
        usernameField = (EditText) root.findViewById(R.id.username);
        passwordField = (EditText) root.findViewById(R.id.password);
        ftpsCheckBox = (CheckBox) root.findViewById(R.id.ftps);

        // Restored input takes precedence over the arguments, so a rotation does not discard
        // edits.
        if (savedInstanceState != null) {
            serverField.setText(savedInstanceState.getString("server"));
            pathField.setText(savedInstanceState.getString("path"));
            usernameField.setText(savedInstanceState.getString("username"));
            passwordField.setText(savedInstanceState.getString("password"));
            ftpsCheckBox.setChecked(savedInstanceState.getBoolean("ftps"));
        } else {
            Bundle args = getArguments();
            serverField.setText(args.getString("server"));
            pathField.setText(args.getString("path"));
            usernameField.setText(args.getString("username"));
            passwordField.setText(args.getString("password"));
            ftpsCheckBox.setChecked(args.getBoolean("ftps"));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_ftp_server)
                .setView(root)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        outState.putString("server", serverField.getText().toString());
        outState.putString("path", pathField.getText().toString());
        outState.putString("username", usernameField.getText().toString());
        outState.putString("password", passwordField.getText().toString());
        outState.putBoolean("ftps", ftpsCheckBox.isChecked());
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        // Removing first by the original server, path, username and ftps lets an edit replace the
        // entry instead of adding a second one; for a new server these are the nulls and false
        // passed to newInstance.
        Bundle b = getArguments();
        try {
            FtpServers.removeServer(getActivity(),
                    b.getString("server"),
                    b.getString("path"),
                    b.getString("username"),
                    b.getBoolean("ftps"));
        } catch (JSONException e) {
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        String server = serverField.getText().toString().trim();
        String path = pathField.getText().toString().trim();
        String username = usernameField.getText().toString().trim();
        // The password is trimmed like the other fields, so leading or trailing spaces are never
        // stored.
        String password = passwordField.getText().toString().trim();
        // The add is skipped only when all four text fields are blank; for example, opening an
        // existing entry, clearing every field and pressing OK removes it and stores nothing.
        if (!(server.isEmpty() && path.isEmpty() && username.isEmpty() && password.isEmpty())) {
            try {
                FtpServers.addServer(getActivity(), server, path, username, password, ftpsCheckBox.isChecked());
            } catch (JSONException e) {
                // Failures only show a long toast; the list below is refreshed anyway.
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            } catch (CipherException e) {
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

        FtpServersActivity activity = (FtpServersActivity) getActivity();
        activity.refreshServers();
    }
}
