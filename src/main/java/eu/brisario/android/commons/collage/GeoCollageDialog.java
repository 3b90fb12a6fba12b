/*
 * Shows a fixed information dialog with a title and a message taken from the app resources; it
 * takes no arguments and keeps no state.
 */
package eu.brisario.android.commons.collage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import eu.brisario.android.commons.AppResources;

public class GeoCollageDialog extends DialogFragment {

    static GeoCollageDialog newInstance() {
        return new GeoCollageDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on the positive button means tapping OK only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(AppResources.StringResources.message_geo_photo_collage)
                .setTitle(AppResources.StringResources.title_geo_photo_collage)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

}
