/*
 * Lists the Dropbox accounts kept in DropboxStore and lets the user add or remove them. The add
 * button starts the Dropbox OAuth flow. When the user comes back, onResume finds a token and, on a
 * worker thread, fetches the account's display name. It stores the name with the token, then
 * rebuilds the list on the UI thread. populateDrives builds one row per stored JSON entry;
 * onCreateView calls it for the first build and refreshDrives for later ones.
 */
package eu.brisario.eagleeye.cloud;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import biz.pelterix.android.commons.storage.DropboxStore;

import com.dropbox.core.android.Auth;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.users.FullAccount;

import eu.brisario.android.commons.storage.DropboxClientCache;
import eu.brisario.eagleeye.R;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxFragment extends Fragment{

    static public Fragment newInstance() {
        DropboxFragment fragment = new DropboxFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs on every return to the screen, including the return from the OAuth flow,
        // so this is where a newly granted token is picked up.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            // The fragment may be detached before the lookup ends, so the activity is kept here.
            final Activity activity = getActivity();
            // The account lookup is a network call, so it runs off the UI thread.
            new Thread() {
                @Override
                public void run() {
                    // Clients come from DropboxClientCache, keyed by the access token.
                    com.dropbox.core.v2.DbxClientV2 client = DropboxClientCache.getClient(accessToken);
                    FullAccount account;
                    // If the lookup fails, the error is logged and shown as a toast, and nothing
                    // is stored.
                    try {
                        account = client.users().getCurrentAccount();
                    } catch (DbxException ex) {
                        Log.d("DropboxFragment", ex.getLocalizedMessage());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    // A JSONException from storing is swallowed, and the list is refreshed either
                    // way.
                    try {
                        String name = account.getName().getDisplayName();
                        DropboxStore.addDropbox(activity, name, accessToken);
                    } catch (JSONException e) {
                    }
                    // View changes must happen on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After the view is destroyed, the next onCreateView lists the account.
                            if (getView() != null) {
                                refreshDrives();
                            }
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drives, container, false);
        populateDrives((ViewGroup) view.findViewById(R.id.drives));
        Button addDrive = (Button) view.findViewById(R.id.addDrive);
        addDrive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_dropbox, 0, 0, 0);
        addDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Dropbox authorization; the resulting token is read in onResume, not here.
                Auth.startOAuth2Authentication(getActivity(), "YOUR_DROPBOX_APP_KEY");
            }
        });
        return view;
    }

    /**
     * Requires the fragment's view to exist, since getView() is dereferenced directly.
     */
    public void refreshDrives() {
        populateDrives((ViewGroup) getView().findViewById(R.id.drives));
    }

    /**
     * Clears the container first, so repeated calls never duplicate rows. Each stored string must
     * be a JSON object with displayName and accessToken, for example
     * {"displayName":"Work","accessToken":"t"}. Entries that fail to parse or lack a key are
     * skipped without a row.
     */
    private void populateDrives(ViewGroup container) {
        container.removeAllViews();
        Set<String> drives = DropboxStore.getDropboxes(getActivity());
        for (final String json : drives) {
            try {
                final JSONObject driveData = new JSONObject(json);
                final String displayName = driveData.getString("displayName");
                final String accessToken = driveData.getString("accessToken");

                View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_dir, null, false);
                TextView path = (TextView) view.findViewById(R.id.path);
                path.setText(displayName);
                ImageButton edit = (ImageButton) view.findViewById(R.id.edit);
                // Accounts can only be removed, so the edit button is hidden.
                edit.setVisibility(View.GONE);
                ImageButton delete = (ImageButton) view.findViewById(R.id.delete);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The row is removed from the screen only after the store removal
                            // succeeds; on failure the error is shown as a toast and the row
                            // stays.
                            DropboxStore.removeDropbox(getActivity(), displayName, accessToken);
                        } catch (JSONException ex) {
                            Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        container.removeView(view);
                    }
                });
                container.addView(view);
            } catch (JSONException e) {
            }
        }
    }

}
