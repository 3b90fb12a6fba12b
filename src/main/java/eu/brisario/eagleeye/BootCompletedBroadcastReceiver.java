/*
 * Re-arms the look-back reminder when the boot broadcast arrives, by passing the receiving context
 * to SettingsFragment's scheduler.
 */
package eu.brisario.eagleeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SettingsFragment.scheduleLookBackReminder(context);
    }

}
