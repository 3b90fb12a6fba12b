/*
 * A dialog that edits the slideshow delay with a NumberPicker limited to 1 to 600. It starts at
 * the value AppPreferences stores, 5 when unset. OK writes the picked value back through
 * AppPreferences, and Cancel closes without saving.
 */
package eu.brisario.eagleeye;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

public class SlideshowDelayDialog extends DialogFragment {

	public static SlideshowDelayDialog newInstance() {
		return new SlideshowDelayDialog();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View content = inflater.inflate(R.layout.view_delay, null);
		// The picker is final so the OK listener can read its value when the button is pressed.
		final NumberPicker picker = (NumberPicker) content.findViewById(R.id.numberPicker);
		picker.setMinValue(1);
		picker.setMaxValue(600);
		picker.setValue(AppPreferences.getSlideshowDelay(PreferenceManager.getDefaultSharedPreferences(getActivity())));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_slideshow_delay)
				.setView(content)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Read when OK is pressed, so the saved delay is the picker's value at
						// that moment.
						AppPreferences.setSlideshowDelay(PreferenceManager.getDefaultSharedPreferences(getActivity()), picker.getValue());
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

}
