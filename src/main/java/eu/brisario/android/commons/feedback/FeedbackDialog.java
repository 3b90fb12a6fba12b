/*
 * Non-cancelable rating prompt built as a DialogFragment; its title and market URL travel in the
 * fragment arguments, so they are there again when the framework re-creates the fragment. The
 * positive button records the rating through FeedbackManager and opens the market page, the
 * neutral button opens a feedback web page, and the negative button only closes. The positive and
 * negative buttons then pass this fragment's tag to the activity if it is a DismissListener.
 */
package eu.brisario.android.commons.feedback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import eu.brisario.android.commons.R;

public class FeedbackDialog extends DialogFragment
{
	/**
	 * Public no-argument constructor, which the framework needs to re-create the fragment; values
	 * reach it through newInstance and the arguments bundle.
	 */
	public FeedbackDialog()
	{
	}
	
	public static FeedbackDialog newInstance(String pTitle, String pMarketURL)
	{
		FeedbackDialog lFrag = new FeedbackDialog();
		Bundle lArgs = new Bundle();
		lArgs.putString("title", pTitle);
		lArgs.putString("marketURL", pMarketURL);
		lFrag.setArguments(lArgs);
		
		return lFrag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// These keys must match the ones written in newInstance.
		final String lTitle = getArguments().getString("title");
		final String lMarketURL = getArguments().getString("marketURL");
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(getActivity());
		lBuilder.setTitle(lTitle)
				.setCancelable(false)
				.setMessage(getResources().getString(R.string.message_feedback));
				
		lBuilder.setPositiveButton(R.string.title_now, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Stored before the market intent starts, so the flag is set even if no app can open
				// the market page.
				FeedbackManager.markRated(getActivity());
				// Open the market page
				Intent rateIntent = new Intent(Intent.ACTION_VIEW);
				rateIntent.setData(Uri.parse(lMarketURL));
				try {
					startActivity(rateIntent);
				} catch (ActivityNotFoundException e) {
					// No app opens the market page; the dialog just closes.
				}
				if (getActivity() instanceof DismissListener){
					((DismissListener) getActivity()).onDismissed(getTag());
				}
			}
		});
		lBuilder.setNeutralButton(R.string.title_report_a_problem, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				//Report errors or suggest improvements
				Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://feedback.example/report-errors-or-suggestions"));
				// This button only starts the page from the fragment; it does not call the
				// DismissListener.
				FeedbackDialog.this.startActivity(lIntent);
			}
		});
		lBuilder.setNegativeButton(R.string.title_later, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (getActivity() instanceof DismissListener){
					((DismissListener) getActivity()).onDismissed(getTag());
				}
			}
		});
		
		return lBuilder.create();
	}

}
