/*
 * Shows a rename dialog with a text field pre-filled with the current name of the folder at the
 * given URI. That name is read on a background thread because getName may throw IOException. When
 * the fragment is recreated, the text comes from the saved state instead. OK hands the URI and the
 * entered name to the hosting activity through RenameCallback.
 */
package biz.pelterix.android.commons.objects.fileops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.widget.EditText;

import biz.pelterix.android.commons.R;

import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.FileOps;

import java.io.IOException;

public class RenameFolderDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * Created in onCreateDialog and read later by onClick and onSaveInstanceState.
	 */
	private EditText nameField;

	public static RenameFolderDialog newInstance( Uri uri )
	{
		RenameFolderDialog dlg = new RenameFolderDialog();
		Bundle args = new Bundle();
		args.putParcelable( "uri", uri );
		dlg.setArguments( args );
		return dlg;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		nameField = new EditText( getActivity() );
		InputFilter[] inputFilters = new InputFilter[1];
		// Caps the entered name at 127 characters.
		inputFilters[0] = new InputFilter.LengthFilter( 127 );
		nameField.setFilters( inputFilters );
		String fileName = null;
		// On recreation the user's saved text is reused and the name is not read again.
		if( savedInstanceState != null )
		{
			fileName = savedInstanceState.getString( "name" );
		}
		else
		{
			final Uri uri = getArguments().getParcelable( "uri" );
			DocumentFile df = null;
			try
			{
				df = FileOps.forUri( getActivity(), uri );
			}
			catch( IOException ex ) {}

			if( df != null )
			{
				final DocumentFile finalFile = df;
				// Read the current name in the background and fill it in once known
				new Thread()
				{
					@Override
					public void run()
					{
						String name = null;
						try
						{
							name = finalFile.getName();
						}
						catch( IOException ex )
						{
							Log.d( "RenameFolderDialog", "Problem getting filename.", ex );
						}
						Log.d( "RenameFolderDialog", "name=" + name );
						Activity activity = getActivity();
						if( activity != null )
						{
							final String finalName = name;
							activity.runOnUiThread( new Runnable()
							{
								@Override
								public void run()
								{
									if( finalName == null )
										nameField.setEnabled( false );
									else
									{
										nameField.setText( finalName );
										nameField.setEnabled( true );
									}
								}
							});
						}
					}
				}.start();
			}
		}
		// Without a saved name the field starts disabled until the background read enables it. If
		// the URI cannot be resolved, it stays disabled.
		if( fileName == null )
			nameField.setEnabled( false );
		else
			nameField.setText( fileName );
		return new AlertDialog.Builder( getActivity() )
			.setTitle( R.string.title_rename )
			.setView( nameField )
			.setPositiveButton( android.R.string.ok, this )
			.setNegativeButton( android.R.string.cancel, null )
			.create();
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		String newName = nameField.getText().toString();
		// An empty name is ignored: the callback is not called, though the AlertDialog button
		// still dismisses the dialog.
		if( newName.equals( "" ) )
			return;
		Uri uri = getArguments().getParcelable( "uri" );
		((RenameCallback)getActivity()).onRename( uri, newName );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Saves the current text so an edit survives recreation, where onCreateDialog reads it
		// back.
		outState.putString( "name", nameField.getText().toString() );
	}
}
