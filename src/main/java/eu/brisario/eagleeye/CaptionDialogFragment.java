package eu.brisario.eagleeye;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;

import biz.pelterix.android.commons.objects.fileops.UriNameCallback;

/**
 * Edits the caption of one file. OK hands the text to the host's UriNameCallback, which saves it.
 */
public class CaptionDialogFragment extends DialogFragment {

	public static DialogFragment newInstance(Uri uri, String caption, int layoutRes) {
		CaptionDialogFragment f = new CaptionDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("uri", uri);
		args.putString("caption", caption);
		args.putInt("layout", layoutRes);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View content = LayoutInflater.from(getActivity()).inflate(getArguments().getInt("layout"), null);
		// After a recreation the field gets back the edited text with the dialog's saved state.
		final EditText captionField = (EditText) content.findViewById(R.id.caption);
		captionField.setText(getArguments().getString("caption"));
		View banner = content.findViewById(R.id.banner);
		if (banner != null) {
			AdsHelper.setupBanner(getActivity(), (AdView) banner);
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.label_edit_caption)
				.setView(content)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((UriNameCallback) getActivity()).onUriNamed((Uri) getArguments().getParcelable("uri"),
								captionField.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
