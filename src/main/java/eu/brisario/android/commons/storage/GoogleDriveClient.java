/*
 * Builds and caches one Drive service per account, authorised through OAuth2 for the full Drive
 * scope. It also posts a notification that, when tapped, starts the intent it is given.
 */
package eu.brisario.android.commons.storage;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;

import eu.brisario.android.commons.AppResources;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GoogleDriveClient {

    private static String appName = "EagleEye";

    private static final Map<String, com.google.api.services.drive.Drive> drives = new HashMap<>();


    public static synchronized Drive getDrive(Context context, String accountName) {
        // The key joins the fixed app name and the account name, so each account gets one Drive
        // instance for the life of the process; synchronized keeps concurrent callers from
        // building two.
        Drive drive = drives.get(appName + ":" + accountName);
        if (drive == null) {
            GoogleAccountCredential credential = GoogleAccountCredential
                    .usingOAuth2(context, Arrays.asList(com.google.api.services.drive.DriveScopes.DRIVE))
                    .setBackOff(new ExponentialBackOff());
            // This picks the device account that tokens are requested for.
            credential.setSelectedAccountName(accountName);

            drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                    .setApplicationName(appName)
                    // a setting may point the client at another Drive API host (the stand-in server)
                    .setRootUrl(System.getProperty("google.drive.api.url", Drive.DEFAULT_ROOT_URL))
                    .build();
            drives.put(appName + ":" + accountName, drive);
        }
        return drive;
    }

    public static void showAuthNotification(Context context, Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the newest
        // intent's extras; auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context).
                        setContentTitle(context.getString(context.getApplicationInfo().labelRes)).
                        setSmallIcon(AppResources.DrawableResources.notification_google_drive_auth).
                        setContentText(context.getResources().getString(AppResources.StringResources.message_touch_here_to_access_google_drive)).
                        setAutoCancel(true).
                        setContentIntent(PendingIntent.getActivity(context, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id means a later call replaces the notification already shown rather than
        // adding a second one.
        notificationManager.notify(4663413, builder.build());
    }

}
