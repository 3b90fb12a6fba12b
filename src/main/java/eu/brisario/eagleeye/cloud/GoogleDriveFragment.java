/*
 * Lists Google Drive accounts from DriveStore and lets the user add or remove them. onCreate
 * builds an OAuth2 credential for the full Drive scope. The add button opens its account chooser,
 * and onActivityResult stores the chosen account name. Then, for every stored drive, a one-item
 * image listing runs on a worker thread. If authorization is needed, that listing raises
 * UserRecoverableAuthIOException, and the exception's intent is launched. Rows are built by
 * populateDrives, as in the Dropbox screen.
 */
package eu.brisario.eagleeye.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import biz.pelterix.android.commons.storage.DriveStore;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import eu.brisario.android.commons.storage.GoogleDriveClient;
import eu.brisario.android.commons.storage.GoogleDriveUris;
import eu.brisario.eagleeye.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveFragment extends Fragment {

    static public Fragment newInstance() {
        GoogleDriveFragment fragment = new GoogleDriveFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private GoogleAccountCredential credential;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context, so the credential holds no reference to the activity.
        // Retries use exponential backoff.
        credential = GoogleAccountCredential.usingOAuth2(getActivity().getApplicationContext(), Arrays.asList(DriveScopes.DRIVE)).setBackOff(new ExponentialBackOff());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drives, container, false);
        populateDrives((ViewGroup) view.findViewById(R.id.drives));
        Button addDrive = (Button) view.findViewById(R.id.addDrive);
        addDrive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_google_drive, 0, 0, 0);
        addDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code 1000 is matched in onActivityResult.
                startActivityForResult(credential.newChooseAccountIntent(), 1000);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                // A cancelled chooser, or a result without extras, is ignored.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String authEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (authEmail != null) {
                        try {
                            // The account name is passed as both the display name and the
                            // access-token argument.
                            DriveStore.addDrive(getActivity(), authEmail, authEmail);
                        } catch (JSONException e) {
                            // If storing fails, the switch is left without refreshing or
                            // contacting Drive.
                            break;
                        }
                        refreshDrives();
                        // This loop covers every stored drive, not just the one just added.
                        Set<String> drives = DriveStore.getDrives(getActivity());
                        for (final String json : drives) {
                            Uri uri = GoogleDriveUris.fromString(json);
                            // Strings that GoogleDriveUris cannot turn into a URI are skipped.
                            if (uri != null) {
                                final Drive drive = GoogleDriveClient.getDrive(getActivity(), uri.getAuthority());
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The result is discarded. The request asks for at
                                            // most one image file and only its id, so the call
                                            // stays small while still requiring authorization.
                                            Drive.Files.List request = drive.files().list()
                                                    .setFields("files(id),nextPageToken")
                                                    .setPageToken(null).setPageSize(1).setQ("mimeType contains 'image/'");
                                            request.execute();

                                        } catch (UserRecoverableAuthIOException e) {
                                            // The fragment may be detached by the time this runs,
                                            // so getActivity() is checked for null.
                                            Activity activity = getActivity();
                                            if (activity != null) {
                                                activity.startActivity(e.getIntent());
                                            }
                                        } catch (IOException e) {
                                            // Other I/O failures are only printed.
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            }
                        }
                    }
                }
                break;
        }
    }


    /**
     * Requires the view to exist; it is called right after the list changes, while the fragment is
     * showing.
     */
    public void refreshDrives() {
        populateDrives((ViewGroup) getView().findViewById(R.id.drives));
    }

    /**
     * Same row-building rules as the Dropbox list: the container is cleared first, and entries
     * without a parsable displayName and accessToken are skipped.
     */
    private void populateDrives(ViewGroup container) {
        container.removeAllViews();
        Set<String> drives = DriveStore.getDrives(getActivity());
        for (final String json : drives) {
            try {
                final JSONObject driveData = new JSONObject(json);
                final String displayName = driveData.getString("displayName");
                final String accessToken = driveData.getString("accessToken");

                final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_dir, null, false);
                TextView path = (TextView) view.findViewById(R.id.path);
                path.setText(displayName);
                ImageButton edit = (ImageButton) view.findViewById(R.id.edit);
                // Drives can only be removed, so editing is hidden.
                edit.setVisibility(View.GONE);
                ImageButton delete = (ImageButton) view.findViewById(R.id.delete);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            DriveStore.removeDrive(getActivity(), displayName, accessToken);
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
