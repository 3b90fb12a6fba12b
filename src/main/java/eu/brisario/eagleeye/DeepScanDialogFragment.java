package eu.brisario.eagleeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import biz.pelterix.android.commons.service.ScannerService;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.api.FolderSelector;

/**
 * Asks before a full scan of every source. The host must be a ServiceBoundActivity.
 */
public class DeepScanDialogFragment extends DialogFragment {

	public static DialogFragment newInstance() {
		return new DeepScanDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.action_scan)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Activity activity = getActivity();
						FolderSelector service = ((ServiceBoundActivity<?>) activity).getScanService();
						// Without a bound service there is nothing to start.
						if (service != null) {
							// ALL scans every source; the menu then shows the scan in progress.
							service.requestScan(ScannerService.ALL);
							activity.invalidateOptionsMenu();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
