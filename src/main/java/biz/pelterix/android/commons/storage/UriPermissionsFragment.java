/*
 * Lists the persisted URI permissions the app holds, adds one when the user picks a document tree
 * in the system picker, and releases one when its row's delete button is pressed. onCreateView
 * builds the list and wires the add button. onActivityResult takes a persistable read and write
 * grant for the chosen tree and reloads the list. The class targets Lollipop, which
 * ACTION_OPEN_DOCUMENT_TREE requires.
 */
package biz.pelterix.android.commons.storage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import biz.pelterix.android.commons.R;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UriPermissionsFragment extends Fragment {
    public static Fragment newInstance() {
        UriPermissionsFragment fragment = new UriPermissionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_uri_permissions, container, false);
        final ViewGroup uriPermissions = (ViewGroup) v.findViewById(R.id.uriPermissions);
        loadUriPermissions(uriPermissions);

        Button addUriPermissionButton = (Button) v.findViewById(R.id.addUriPermission);
        addUriPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // onActivityResult checks for request code 42 to pick out this picker's result
                // from any other result delivered to the fragment.
                startActivityForResult(intent, 42);
            }
        });
        return v;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker or missing data skips the grant and leaves the list unchanged.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK && resultData != null) {
            Uri treeUri = resultData.getData();
            // Taking the grant persistently makes it appear in getPersistedUriPermissions, which
            // loadUriPermissions reads during the refresh below.
            getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            refresh();
        }
    }

    private void loadUriPermissions(final ViewGroup container) {
        container.removeAllViews();

        List<UriPermission> permissions = getActivity().getContentResolver().getPersistedUriPermissions();
        for (final UriPermission permission : permissions) {
            final View inflatedView = LayoutInflater.from(getActivity()).inflate(R.layout.view_uri_permission, null);
            TextView uriView = (TextView) inflatedView.findViewById(R.id.uri);
            final Uri uri = permission.getUri();
            // Shows the authority followed by the path, such as
            // com.android.externalstorage.documents followed by /tree/primary:Music.
            uriView.setText(uri.getAuthority() + uri.getPath());
            ImageButton deleteButton = (ImageButton) inflatedView.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Releases both read and write, matching the flags taken in onActivityResult,
                    // then drops only this row.
                    getActivity().getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    container.removeView(inflatedView);
                }
            });
            container.addView(inflatedView);
        }
    }

    public void refresh() {
        loadUriPermissions((ViewGroup) getView().findViewById(R.id.uriPermissions));
    }
}
