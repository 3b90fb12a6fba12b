/*
 * Handles the look-back alarm by starting EagleEyeService with the "lookback" action, which checks
 * for matching folders and posts the notification.
 */
package eu.brisario.eagleeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LookBackAlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, EagleEyeService.class);
		serviceIntent.setAction("lookback");
		context.startService(serviceIntent);
	}

}
