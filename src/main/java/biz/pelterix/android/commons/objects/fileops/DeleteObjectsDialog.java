/*
 * Shows a confirmation dialog for deleting several objects and, when the user confirms, passes the
 * whole list to the hosting activity through ObjectsDeleteListener. The list is stored in the
 * fragment arguments under "objects" and read back only when the positive button is clicked.
 */
package biz.pelterix.android.commons.objects.fileops;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import biz.pelterix.android.commons.R;
import biz.pelterix.storage.model.ObjectRef;

import java.util.ArrayList;
import java.util.Collection;

public class DeleteObjectsDialog extends DialogFragment
{
	/**
	 * Takes an ArrayList rather than a Collection because Bundle.putSerializable needs a
	 * Serializable value, and ArrayList is one.
	 */
	public static DeleteObjectsDialog newInstance( ArrayList<ObjectRef> refs )
	{
		DeleteObjectsDialog dlg = new DeleteObjectsDialog();
		Bundle args = new Bundle();
		args.putSerializable( "objects", refs );
		dlg.setArguments( args );
		return dlg;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		return new AlertDialog.Builder( getActivity() )
			.setTitle( R.string.title_delete_objects )
			.setMessage( R.string.message_delete_objects )
			.setPositiveButton( R.string.title_delete, new DialogInterface.OnClickListener()
			{
				// The unchecked cast restores the list given to newInstance; the activity must
				// implement ObjectsDeleteListener or a ClassCastException follows.
				@Override
				@SuppressWarnings( "unchecked" )
				public void onClick( DialogInterface dialog, int which )
				{
					((ObjectsDeleteListener)getActivity()).deleteObjects( (Collection<ObjectRef>)getArguments().getSerializable( "objects" ) );
				}
			})
			.setNegativeButton( android.R.string.cancel, null )
			.create();
	}
}
