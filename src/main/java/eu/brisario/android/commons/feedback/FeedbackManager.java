/*
 * Keeps the rating prompt's state in the private preferences file "FeedbackManager": launch
 * thresholds, a launch counter, a first-launch flag and a rated flag. Each call to checkAndShow
 * counts one launch and shows FeedbackDialog when the count reaches the current threshold. Once
 * markRated runs from the dialog's positive button, checkAndShow stops counting and always returns
 * false.
 */
package eu.brisario.android.commons.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class FeedbackManager
{
	public static void setLaunchThresholds(Context pContext, int pLaunchesUntilFirstPrompt, int pLaunchesUntilPrompt)
	{
		SharedPreferences lPrefs = pContext.getSharedPreferences("FeedbackManager", Context.MODE_PRIVATE);
		lPrefs.
			edit().
			putInt("launchesUntilFirstPrompt", pLaunchesUntilFirstPrompt).
			putInt("launchesUntilPrompt", pLaunchesUntilPrompt).
			apply();
	}

	public static void markRated(Context pContext)
	{
		SharedPreferences lPrefs = pContext.getSharedPreferences("FeedbackManager", Context.MODE_PRIVATE);
		lPrefs.edit().putBoolean("rated2", true).apply();
	}
	
	public static boolean isRated(Context pContext)
	{
		SharedPreferences lPrefs = pContext.getSharedPreferences("FeedbackManager", Context.MODE_PRIVATE);
		return lPrefs.getBoolean("rated2", false);
	}
	
	public static boolean checkAndShow(Activity pActivity, String pAppId, String pMarketURL)
	{
		boolean lShowDialog = false;
		if (!isRated(pActivity))
		{
			SharedPreferences lPrefs = pActivity.getSharedPreferences("FeedbackManager", Context.MODE_PRIVATE);
			SharedPreferences.Editor lStoreEditor = lPrefs.edit();
			int lLaunches = lPrefs.getInt("launches", 0) + 1;
			if (lPrefs.getBoolean("firstLaunch", true))
			{
				// Thresholds default to 0, so without setLaunchThresholds the first call shows the
				// dialog; with launchesUntilFirstPrompt 3 it shows on the third call, then the
				// count restarts at 0 and launchesUntilPrompt applies.
				if(lLaunches >= lPrefs.getInt("launchesUntilFirstPrompt", 0))
				{
					lShowDialog = true;
					lStoreEditor.putBoolean("firstLaunch", false);
					lLaunches = 0;
				}
			}
			else
			{
				if(lLaunches >= lPrefs.getInt("launchesUntilPrompt", 0))
				{
					lShowDialog = true;
					lLaunches = 0;
				}
			}
			lStoreEditor.putInt("launches", lLaunches);
			lStoreEditor.apply();
			if(lShowDialog)
			{
				FeedbackDialog lDialog = FeedbackDialog.newInstance(pAppId, pMarketURL);
				lDialog.show(pActivity.getFragmentManager(), "FeedbackManager");
			}
		}
		return lShowDialog;
	}
}
