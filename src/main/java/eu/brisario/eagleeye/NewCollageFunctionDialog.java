package eu.brisario.eagleeye;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * One-time notice that introduces the collage function.
 */
public class NewCollageFunctionDialog extends DialogFragment {

	public static NewCollageFunctionDialog newInstance() {
		return new NewCollageFunctionDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Information only: OK just closes the notice.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_geo_photo_collage)
				.setMessage(R.string.message_geo_photo_collage)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
