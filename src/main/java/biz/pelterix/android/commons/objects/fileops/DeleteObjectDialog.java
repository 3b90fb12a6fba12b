/*
 * Shows a confirmation dialog for deleting one object and, when the user confirms, hands that
 * object to the hosting activity, which must implement ObjectsDeleteListener or the cast in the
 * click handler throws ClassCastException. The reference travels in the fragment arguments under
 * "object", so it is read back at click time rather than kept in a field.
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

public class DeleteObjectDialog extends DialogFragment
{
	/**
	 * Keeping the reference in the arguments bundle, not a field, lets it survive the fragment
	 * being recreated, because the framework restores arguments.
	 */
	public static DeleteObjectDialog newInstance( ObjectRef ref )
	{
		DeleteObjectDialog dlg = new DeleteObjectDialog();
		Bundle args = new Bundle();
		args.putSerializable( "object", ref );
		dlg.setArguments( args );
		return dlg;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		return new AlertDialog.Builder( getActivity() )
			.setTitle( R.string.title_delete_file )
			.setMessage( R.string.message_delete_file )
			.setPositiveButton( R.string.title_delete, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// A one-element list is built so that single deletes go through the same
					// collection-based listener method as batch deletes.
					ArrayList<ObjectRef> list = new ArrayList<>( 1 );
					list.add( (ObjectRef)getArguments().getSerializable( "object" ) );
					((ObjectsDeleteListener)getActivity()).deleteObjects( list );
				}
			})
			.setNegativeButton( android.R.string.cancel, null )
			.create();
	}
}
