/*
 * Shows the saved FTP servers as rows with edit and delete buttons, plus a button that opens
 * FtpServerDialog for a new server. populateServers rebuilds the whole list from
 * FtpServers.getServers, parsing each stored JSON string. refresh repeats this on the existing
 * view after the dialog saves. Edit reloads the stored password through FtpHelper before opening
 * the dialog with the entry's values.
 */
package biz.pelterix.android.commons.storage;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import biz.pelterix.android.commons.R;
import eu.brisario.android.commons.ftp.FtpServers;
import eu.brisario.android.commons.util.FtpHelper;
import eu.brisario.crypto.CipherException;

public class FtpServersFragment extends Fragment {

    public static Fragment newInstance() {
        FtpServersFragment frag = new FtpServersFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate(R.layout.fragment_ftp_servers, container, false);
        populateServers((ViewGroup) v.findViewById(R.id.ftpServers));

        Button b = (Button) v.findViewById(R.id.addFTPServer);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                // All nulls and false open an empty form for a new entry.
                FtpServerDialog.newInstance(null, null, null, null, false).show(getActivity().getFragmentManager(), "FTP Server Dialog");
            }
        });

        return v;
    }

    public void refresh() {
        // Valid only after onCreateView, since getView returns null before the view exists.
        populateServers((ViewGroup) getView().findViewById(R.id.ftpServers));
    }

    private void populateServers( final ViewGroup container ) {
        // Cleared first so each call yields exactly one row per stored server.
        container.removeAllViews();

        for (String s : FtpServers.getServers(getActivity())) {
            final String server;
            final String path;
            final String username;
            final boolean ftps;
            try {
                JSONObject o = new JSONObject(s);
                server = o.getString("server");
                path = o.getString("path");
                username = o.getString("username");
                ftps = o.getBoolean("ftps");
            } catch (JSONException e) {
                // An entry that is not valid JSON or lacks any of the four keys is skipped and not
                // shown.
                continue;
            }

            final View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_dir, null, false);
            TextView textView = (TextView) v.findViewById(R.id.path);
            // Each path segment is URI-encoded, and a leading slash shows as "%2F". For example,
            // server "host" with path "/music/a b" becomes "host/%2Fmusic/a%20b": i is 0 first,
            // then 5 for "music/", and the last segment "a b" is encoded after the loop.
            if (path != null) {
                textView.setText(server + "/");
                String dir = path;
                int i = dir.indexOf('/');
                while (i != -1) {
                    if (i == 0) {
                        textView.append(Uri.encode("/"));
                        dir = dir.substring(i + 1);
                    } else {
                        textView.append(Uri.encode(dir.substring(0, i)) + "/");
                        dir = dir.substring(i + 1);
                    }
                    i = dir.indexOf('/');
                }
                textView.append(Uri.encode(dir));
            } else {
                textView.setText(server);
            }

            ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick( View view ) {
                    try {
                        FtpServers.removeServer(getActivity(), server, path, username, ftps);
                        // The row is removed only after the stored entry is gone, so a failed
                        // removal leaves it visible and shows a toast.
                        container.removeView(v);
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            ((ImageButton) v.findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    // If the password cannot be loaded, it stays null and the dialog opens with
                    // the password field empty.
                    String password = null;
                    try {
                        password = FtpHelper.loadPassword(getActivity(), server, username, FtpHelper.getKey());
                    } catch (CipherException e) {
                        // ignore
                    }
                    FtpServerDialog.newInstance(server, path, username, password, ftps).show(getActivity().getFragmentManager(), "FTP Server Dialog");
                }
            });
            container.addView(v);
        }
    }
}
