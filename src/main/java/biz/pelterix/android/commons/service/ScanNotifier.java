package biz.pelterix.android.commons.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.storage.SourceCallbacks;

import java.util.ArrayList;

/**
 * This class shows the progress of a scan in a notification, which opens the
 * {@link ScanDetailsActivity}.
 */
class ScanNotifier implements SourceCallbacks {

    final Context context;

    private final int notificationId;
    final NotificationManager notificationManager;
    final String appLabel;
    private final String scanLabel;

    /**
     * Null until the first update, so the first counted event always refreshes.
     */
    private Long lastNotifyTime = null;
    /**
     * Stays null until onStarted, and until then the intent carries no scanTime.
     */
    private Long startTime = null;

    int found = 0;
    int removed = 0;
    int notModified = 0;
    int scanned = 0;
    int added = 0;
    /**
     * Never grows beyond MAX_MESSAGES, and the same list is put into every details intent.
     */
    final ArrayList<String> problems = new ArrayList<String>();
    boolean finished = false;

    public ScanNotifier(Context context, int notificationId, String scanLabel) {
        this.context = context;
        this.notificationId = notificationId;
        this.scanLabel = scanLabel;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        appLabel = context.getString(context.getApplicationInfo().labelRes);
    }

    /**
     * Counts a removed object.
     */
    @Override
    public void onRemoved() {
        removed++;
        refreshIfDue();
    }

    /**
     * Records a problem; at most {@link #MAX_MESSAGES} problems are kept.
     *
     * @param message the problem message.
     */
    @Override
    public void onProblem(String message) {
        // Once the cap is reached, further problems are dropped and cause no refresh.
        if (problems.size() < ScanNotifier.MAX_MESSAGES) {
            problems.add(message);
            refreshIfDue();
        }
    }

    /**
     * Counts an unmodified object.
     */
    @Override
    public void onNotModified() {
        notModified++;
        refreshIfDue();
    }

    /**
     * Counts a scanned object and, if the flag is set, an added one.
     *
     * @param isNew whether the scanned object also counts as added.
     */
    @Override
    public void onScanned(boolean isNew) {
        scanned++;
        if (isNew) {
            added++;
        }
        refreshIfDue();
    }

    /**
     * Marks the start of the scan.
     */
    @Override
    public void onStarted() {
        // Start and completion update right away instead of going through refreshIfDue, so they
        // are never throttled away.
        startTime = System.currentTimeMillis();
        updateNotification();
    }

    /**
     * Counts a found object.
     */
    @Override
    public void onFound() {
        found++;
        refreshIfDue();
    }

    /**
     * Marks the scan as completed.
     */
    @Override
    public void onFinished() {
        finished = true;
        updateNotification();
    }

    /**
     * Events within 2000 ms of the last update stay unshown until a later event or completion. For
     * example, with the last update at 0 ms, an event at 2001 ms refreshes but one at 2000 ms does
     * not.
     */
    private void refreshIfDue() {
        // Update the notification at most once every two seconds.
        if (lastNotifyTime == null || System.currentTimeMillis() - lastNotifyTime > 2000) {
            updateNotification();
        }
    }

    private void updateNotification() {
        // Stamped before the branch, so scanTime below is measured up to this update.
        lastNotifyTime = System.currentTimeMillis();
        // A clean finish removes the notification. A finish with problems keeps it so the details
        // can still be opened.
        if (finished && problems.isEmpty()) {
            notificationManager.cancel(notificationId);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(appLabel);
            if (problems.isEmpty()) {
                builder.setSmallIcon(R.drawable.notification_refresh);
            } else {
                builder.setSmallIcon(R.drawable.notification_refresh_errors);
            }
            if (finished) {
                builder.setContentText(scanLabel + " - " + context.getResources().getString(R.string.message_scan_completed));
            } else {
                builder.setContentText(scanLabel + " - " + context.getResources().getText(R.string.message_scanning));
            }
            if (finished) {
                builder.setProgress(0, 0, false);
            } else {
                if (found == 0) {
                    builder.setProgress(0, 0, true);
                } else {
                    // With found 200, scanned 30 and notModified 70, this passes 200 and 100.
                    builder.setProgress(found, scanned + notModified, false);
                }
            }
            Intent intent = new Intent(context, ScanDetailsActivity.class);
            // Every scan uses request code 0, so a distinct action keeps intents of different
            // scans from matching and sharing one PendingIntent.
            intent.setAction(scanLabel);
            intent.putExtra("found", found);
            intent.putExtra("removed", removed);
            intent.putExtra("notModified", notModified);
            intent.putExtra("scanned", scanned);
            intent.putExtra("added", added);
            intent.putExtra("notificationId", notificationId);
            intent.putStringArrayListExtra("problems", problems);
            if (startTime != null)
                intent.putExtra("scanTime", lastNotifyTime - startTime);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the details always show the latest counts.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = builder.addAction(new NotificationCompat.Action.Builder(R.drawable.menu_details, context.getResources().getString(R.string.title_details), pIntent).build())
                    .setContentIntent(pIntent).setAutoCancel(true).build();
            notificationManager.notify(notificationId, n);
        }
    }

    /**
     * The maximum number of problems kept and displayed in the scan details activity.
     */
    static final int MAX_MESSAGES = 50;
}
