/*
 * Asks for a new folder name of up to 127 characters and keeps the typed text when the dialog is
 * recreated. OK passes a name that is not empty, with the parent uri from the arguments, to the
 * host FolderPickerActivity.
 */
package biz.pelterix.android.commons.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import biz.pelterix.android.commons.R;

public class NewFolderDialog extends DialogFragment implements DialogInterface.OnClickListener {
  private EditText nameInput;

  public static NewFolderDialog newInstance(Uri parentUri) {
    NewFolderDialog dialog = new NewFolderDialog();
    Bundle args = new Bundle();
    // The parent may be null; it is passed on to onNewFolderNamed as given.
    args.putParcelable("parentUri", parentUri);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    nameInput = new EditText(getActivity());
    InputFilter[] filters = new InputFilter[]{
            new InputFilter.LengthFilter(127)
    };
    nameInput.setFilters(filters);

    String presetName;
    // Saved text comes first. newInstance never sets a "name" argument, so on first show the field
    // starts empty.
    if (savedInstanceState != null) {
      presetName = savedInstanceState.getString("name");
    } else {
      presetName = getArguments().getString("name");
    }
    if (presetName != null) {
      nameInput.setText(presetName);
    }

    return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.title_new_folder)
            .setMessage(R.string.message_folder_name)
            .setView(nameInput)
            .setPositiveButton(android.R.string.ok, this)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    String folderName = nameInput.getText().toString();
    if (!folderName.equals("")) {
      ((FolderPickerActivity) getActivity()).onNewFolderNamed((Uri) getArguments().getParcelable("parentUri"), folderName);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Saved under "name" so onCreateDialog can restore it.
    bundle.putString("name", nameInput.getText().toString());
  }
}
