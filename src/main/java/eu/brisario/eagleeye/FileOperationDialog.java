/*
 * A retained dialog fragment that starts one file operation on ObjectOperationIntentService and
 * shows its progress. A static factory packs the operation code and its inputs into the arguments.
 * onCreate copies them into the service intent together with an ObjectOperationProgressReceiver
 * bound to this fragment. addErrorMessage and updateProgress store their results in fields,
 * guarded by the errorMessages lock, and post the same changes to a live dialog through
 * runOnUiThread. onCreateDialog rebuilds the view from those fields, so a recreated dialog shows
 * the current status, errors and buttons. On completion the hosting activity, which must implement
 * FileOpListener, is notified.
 */
package eu.brisario.eagleeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import biz.pelterix.storage.model.ObjectRef;

import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.android.commons.files.FileOpListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileOperationDialog extends DialogFragment {
	/**
	 * These button and status fields are volatile because updateProgress can write them while the
	 * UI thread reads them in onCreateDialog. Before completion only Cancel shows; with errors at
	 * the end OK shows instead.
	 */
	private volatile int okVisibility = View.GONE;
	private volatile int cancelVisibility = View.VISIBLE;
	private volatile boolean cancelEnabled = true;
	private volatile String statusMessage = "";
	/**
	 * Holds HTML-formatted error lines and doubles as the lock for statusMessage updates and error
	 * counting.
	 */
	private List<String> errorMessages = new ArrayList<String>();
	
	public static DialogFragment newTransferInstance(Collection<ObjectRef> objects, int operation, String destination) {
		FileOperationDialog f = new FileOperationDialog();
		Bundle args = new Bundle();
		// Copied into an ArrayList because putSerializable needs a Serializable, which an
		// arbitrary Collection need not be.
		args.putSerializable("objects", new ArrayList<ObjectRef>(objects));
		args.putInt("operation", operation);
		args.putString("destination", destination);
		f.setArguments(args);
		return f;
	}

	public static DialogFragment newDeleteInstance(Collection<ObjectRef> objects, int operation) {
		FileOperationDialog f = new FileOperationDialog();
		Bundle args = new Bundle();
		args.putSerializable("objects", new ArrayList<ObjectRef>(objects));
		args.putInt("operation", operation);
		f.setArguments(args);
		return f;
	}

	public static DialogFragment newSaveInstance(int operation, Uri sourceUri, String caption) {
		FileOperationDialog f = new FileOperationDialog();
		Bundle args = new Bundle();
		args.putInt("operation", operation);
		args.putParcelable("uri", sourceUri);
		args.putString("caption", caption);
		f.setArguments(args);
		return f;
	}

	public static DialogFragment newRenameInstance(int operation, Uri sourceUri, String uniqueName) {
		FileOperationDialog f = new FileOperationDialog();
		Bundle args = new Bundle();
		args.putInt("operation", operation);
		args.putParcelable("uri", sourceUri);
		args.putString("newName", uniqueName);
		f.setArguments(args);
		return f;
	}

	public static DialogFragment newSaveGeoInstance(int operation, Uri sourceUri, GeoPoint latLong) {
		FileOperationDialog f = new FileOperationDialog();
		Bundle args = new Bundle();
		args.putInt("operation", operation);
		args.putParcelable("uri", sourceUri);
		args.putSerializable("latLong", latLong);
		f.setArguments(args);
		return f;
	}

	public static DialogFragment newNewFolderInstance(Uri parent, String name) {
		FileOperationDialog f = new FileOperationDialog();
		Bundle args = new Bundle();
		// The new-folder factory fixes the operation code at 7, the code onCreate maps to
		// parentUri and folderName.
		args.putInt("operation", 7);
		args.putParcelable("parentUri", parent);
		args.putString("folderName", name);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fields and receiver across configuration changes, so
		// progress keeps arriving at the same object.
		setRetainInstance(true);
		// Only a fresh creation starts the service; a restore from saved state does not start the
		// operation again.
		if (savedInstanceState == null) {
			final Bundle args = getArguments();
			Intent intent = new Intent(getActivity(), ObjectOperationIntentService.class);
			// The receiver gets this fragment and a Handler created on the thread running
			// onCreate, through which progress is passed back.
			intent.putExtra("progressReceiver", new ObjectOperationProgressReceiver(this, new Handler()));
			int operation = args.getInt("operation"); 
			intent.putExtra("operation", operation);
			// Each code copies only the arguments its factory stored: 1 and 2 carry objects and
			// destination, 3 objects only, and 4 to 6 a uri plus caption, latLong or newName. Any
			// other code sends just the operation number.
			switch (operation) {
				case 1:
					intent.putExtra("objects", args.getSerializable("objects"));
					intent.putExtra("destination", args.getString("destination"));
					break;
				case 2:
					intent.putExtra("objects", args.getSerializable("objects"));
					intent.putExtra("destination", args.getString("destination"));
					break;
				case 3:
					intent.putExtra("objects", args.getSerializable("objects"));
					break;
				case 4:
					intent.putExtra("uri", (Parcelable) args.getParcelable("uri"));
					intent.putExtra("caption", args.getString("caption"));
					break;
				case 5:
					intent.putExtra("uri", (Parcelable) args.getParcelable("uri"));
					intent.putExtra("latLong", args.getSerializable("latLong"));
					break;
				case 6:
					intent.putExtra("uri", (Parcelable) args.getParcelable("uri"));
					intent.putExtra("newName", args.getString("newName"));
					break;
				case 7:
					intent.putExtra("parentUri", (Parcelable) args.getParcelable("parentUri"));
					intent.putExtra("folderName", args.getString("folderName"));
					break;
			}
			getActivity().startService(intent);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// An unknown operation leaves titleId at 0.
		int titleId = 0;
		switch (getArguments().getInt("operation")) {
			case 1:
				titleId = R.string.title_copy_files;
				break;
			case 2:
				titleId = R.string.title_move_files;
				break;
			case 3:
				titleId = R.string.title_delete_files;
				break;
			case 4:
				titleId = R.string.title_save;
				break;
			case 5:
				titleId = R.string.title_save_geo_position;
				break;
			case 6:
				titleId = R.string.title_rename;
				break;
			case 7:
				titleId = R.string.title_new_folder;
				break;
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup content = (ViewGroup) inflater.inflate(R.layout.dialog_file_operation, null);
		
		View ok = content.findViewById(R.id.ok);
		// Visibility comes from the fields, so a dialog rebuilt after completion with errors shows
		// OK rather than Cancel.
		ok.setVisibility(okVisibility);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileOperationDialog.this.getDialog().dismiss();
			}
		});
		
		View cancel = content.findViewById(R.id.cancel);
		// A cancel already pressed stays disabled in a rebuilt dialog, because cancelEnabled is
		// set to false on the click.
		cancel.setEnabled(cancelEnabled);
		cancel.setVisibility(cancelVisibility);
		cancel.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelEnabled = false;
				v.setEnabled(false);
				// The cancel request goes to the same service as an intent with action cancel. The
				// activity is then told through onFailed, which fails with a ClassCastException if
				// it does not implement FileOpListener.
				Intent intent = new Intent(getActivity(), ObjectOperationIntentService.class);
				intent.setAction("cancel");
				getActivity().startService(intent);
				((FileOpListener) getActivity()).onFailed(getArguments().getInt("operation"));
			}
		});

		ViewGroup errors = (ViewGroup) content.findViewById(R.id.errorMessages);
		// Replays every error collected so far into the fresh view, under the lock so that
		// addErrorMessage cannot change the list during iteration.
		synchronized (errorMessages) {
			for (String errorMessage : errorMessages) {
				TextView errorMessageView = new TextView(getActivity());
				errorMessageView.setText(Html.fromHtml(errorMessage));
				errors.addView(errorMessageView);
			}
		}
		
		AlertDialog result = new AlertDialog.Builder(getActivity()).
				setTitle(titleId).
				setMessage(statusMessage).  
				setView(content).
				create();
		return result;
	}
	
	@Override
	public void onDestroyView() {
	    Dialog dialog = getDialog();
	    // keeps the retained dialog from being dismissed when its view is destroyed
	    if (dialog != null && getRetainInstance()) {
	      dialog.setDismissMessage(null);
	    }
	    super.onDestroyView();
	}
	
	public void addErrorMessage(String filename, String message) {
		// The filename and message are inserted into HTML as they are, and Html.fromHtml renders
		// them later.
		final String errorMessage = "<font color=\"#bb2222\">"+ filename + "</font> <font color=\"#000000\"><i>" + message +"</i></font>";
		synchronized (errorMessages) {
			// The message is stored even when no dialog or activity exists, so the next
			// onCreateDialog still shows it.
			errorMessages.add(errorMessage);
		}
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog dlg = (AlertDialog) getDialog();
					// No dialog may exist between onDestroyView and a new onCreateDialog; the
					// stored copy covers that gap.
					if (dlg != null) {
						ViewGroup errors = (ViewGroup) dlg.findViewById(R.id.errorMessages);
						TextView errorMessageView = new TextView(getActivity());
						errorMessageView.setText(Html.fromHtml(errorMessage));
						errors.addView(errorMessageView);
					}
				}
			});
		}
	}
	
	/**
	 * Builds the status text under the lock, then runs the listener callbacks, then updates the
	 * dialog on the UI thread. A progress value above total counts as finished for the text, but
	 * only progress equal to total triggers the listener and dismissal.
	 */
	public void updateProgress(final int progress, final int total, String filename) {
		synchronized (errorMessages) {
			if (progress < total) {
				// While running, the step is shown 1-based: progress 2 of 5 on a.jpg gives 3/5 -
				// a.jpg.
				statusMessage = Integer.toString(progress + 1) + "/" + total + " - " + filename;
			}
			else {
				if (errorMessages.isEmpty()) {
					statusMessage = Integer.toString(progress-errorMessages.size()) + "\u2713";
				}
				else {
					// With errors, the success count is progress minus errors; progress 5 with 2
					// errors shows 3, a mark, then 2 and a second mark. The buttons swap so the
					// user must press OK to close.
					statusMessage = Integer.toString(progress-errorMessages.size()) + "\u2713 " + errorMessages.size() + "\u274C";
					cancelVisibility = View.GONE;
					okVisibility = View.VISIBLE;
				}
			}
		}
		// The activity must implement FileOpListener. Codes 1 to 3 call onCompleted with no uri, 4
		// to 6 with the source uri, 7 calls onProgress, and other codes call nothing. A detached
		// fragment (the user left the activity) has no listener to call.
		if (progress == total && getActivity() != null) {
			// Stays -1 for codes outside 1 to 7, which reaches the empty default branch.
			int operationGroup = -1;
			int operation = getArguments().getInt("operation");
			switch(operation) {
				case 1:
				case 2:
				case 3:
					operationGroup = 0;
					break;
				case 4:
				case 5:
				case 6:
					operationGroup = 1;
					break;
				case 7:
					operationGroup = 2;
					break;
				default:
					break;
			}
			switch(operationGroup) {
				case 0:
					((FileOpListener)getActivity()).onCompleted(operation, null);
					break;
				case 1:
					((FileOpListener)getActivity()).onCompleted(operation, (Uri) getArguments().getParcelable("uri"));
					break;
				case 2:
					((FileOpListener)getActivity()).onProgress(operation);
					break;
				default:
					
			}
		}
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog dlg = (AlertDialog) getDialog();
					if (dlg != null) {
						dlg.setMessage(statusMessage);
						ProgressBar pb = (ProgressBar) dlg.findViewById(R.id.progress);
						// Scales to the bar's maximum: progress 3 of 4 with a max of 100 gives 75. An empty
						// batch (nothing left selected) is complete.
						pb.setProgress(total == 0 ? pb.getMax() : progress * pb.getMax() / total);
						
						int errors;
						// Completion with no errors closes the dialog. dismissAllowingStateLoss
						// avoids the exception a plain dismiss raises after the activity saved its
						// state. With errors, the swapped buttons are applied instead.
						if (progress == total) {
							synchronized (errorMessages) {
								errors = errorMessages.size();
								if (errors == 0) {
									dismissAllowingStateLoss();									
								}
								else {
									View cancel = dlg.findViewById(R.id.cancel);
									cancel.setVisibility(cancelVisibility);
									View ok = dlg.findViewById(R.id.ok);
									ok.setVisibility(okVisibility);
								}
							}
						}
					}
				}
			});			
		}
	}
}
