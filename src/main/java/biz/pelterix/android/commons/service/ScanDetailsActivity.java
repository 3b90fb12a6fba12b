/*
 * Shows the counters and problem list of a scan, read from the intent extras that ScanNotifier
 * puts in its notification, then cancels that notification and sets up the action bar so Up closes
 * the screen. Problems are numbered from 1, and an ellipsis follows when the list holds exactly
 * MAX_MESSAGES entries.
 */
package biz.pelterix.android.commons.service;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import biz.pelterix.android.commons.R;

import java.util.List;

/**
 * This class displays the results of a scan operation.
 */
public class ScanDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_details);
        TextView txtDetails = (TextView) findViewById(R.id.details);
        Bundle b = getIntent().getExtras();
        long scanTime = b.getLong("scanTime");
        // Adding 500 before the integer division rounds milliseconds to the nearest second, e.g.
        // 2499 ms gives 2 and 2500 gives 3; a missing scanTime reads as 0.
        txtDetails.append("Scan time  " + (scanTime + 500) / 1000 + " " + getResources().getString(R.string.part_seconds) + "\n\n");
        String objects = getResources().getString(R.string.part_objects);
        txtDetails.append("Found      " + b.getInt("found") + " " + objects + "\n");
        txtDetails.append("Removed    " + b.getInt("removed") + " " + objects + "\n");
        txtDetails.append("Unmodified " + b.getInt("notModified") + " " + objects + "\n");
        txtDetails.append("Scanned    " + b.getInt("scanned") + " " + objects + "\n");
        txtDetails.append("Added      " + b.getInt("added") + " " + objects + "\n\n");
        List<String> problems = b.getStringArrayList("problems");
        int i = 1;
        for (String problem : problems)
            txtDetails.append((i++) + ". " + problem + "\n");
        // ScanNotifier stops recording problems at this count, so a full list may have dropped
        // later ones.
        if (problems.size() == ScanNotifier.MAX_MESSAGES)
            txtDetails.append("...");
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(b.getInt("notificationId"));
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.title_details));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        // Up leaves by finishing this activity rather than by navigating to a parent.
        if (itemId == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
