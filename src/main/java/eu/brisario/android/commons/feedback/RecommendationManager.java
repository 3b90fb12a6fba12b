/*
 * Same launch-counting scheme as FeedbackManager, but per recommendation: each adID gets its own
 * preferences file, there is no rated flag, and writes use commit(). A recommendation the user
 * declined keeps a counter near Integer.MIN_VALUE, set by RecommendationDialog, so it practically
 * never shows again.
 */
package eu.brisario.android.commons.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class RecommendationManager {
    public static void setLaunchThresholds(Context context, String adID, int launchesUntilFirstPrompt, int launchesUntilPrompt) {
        SharedPreferences prefs = context.getSharedPreferences(adID, Context.MODE_PRIVATE);
        prefs.edit().putInt("launchesUntilFirstPrompt", launchesUntilFirstPrompt).putInt("launchesUntilPrompt", launchesUntilPrompt).commit();
    }

    public static boolean checkAndShow(Activity activity, String adID, int layoutId, String marketURL) {
        SharedPreferences prefs = activity.getSharedPreferences(adID, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        boolean showDialog = false;
        // Example: thresholds 5 and 10 show the dialog on the 5th call, then on every 10th call
        // after it, as launches is reset to 0 each time.
        int launches = prefs.getInt("launches", 0) + 1;
        if (prefs.getBoolean("firstLaunch", true)) {
            if (launches >= prefs.getInt("launchesUntilFirstPrompt", 0)) {
                showDialog = true;
                edit.putBoolean("firstLaunch", false);
                launches = 0;
            }
        } else {
            if (launches >= prefs.getInt("launchesUntilPrompt", 0)) {
                showDialog = true;
                launches = 0;
            }
        }
        edit.putInt("launches", launches);
        edit.commit();
        if (showDialog) {
            RecommendationDialog dialog = RecommendationDialog.newInstance(adID, layoutId, marketURL);
            dialog.setCancelable(false);
            // The fragment tag is adID, which is what onDismissed receives.
            dialog.show(activity.getFragmentManager(), adID);
        }

        return showDialog;
    }
}
