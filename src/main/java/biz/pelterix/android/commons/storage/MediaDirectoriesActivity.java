/*
 * Hosts ScanDirFragment and serves as the RefreshListener that DirectoryPathDialog calls after
 * changing scan or ignore paths; onRefresh makes the fragment reload. It binds to a service
 * through ServiceBoundActivity, typed by S, and asks that service for a scan when the screen is
 * destroyed.
 */
package biz.pelterix.android.commons.storage;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.api.FolderSelector;

public class MediaDirectoriesActivity<S> extends ServiceBoundActivity<S> implements RefreshListener {

    public MediaDirectoriesActivity( Class<S> type ) {
        super(type);
    }

    @Override
    protected void onDestroy() {
        FolderSelector service = getScanService();
        // Skipped when no service is bound; the request is made before super.onDestroy so it
        // precedes the base teardown.
        if (service != null) {
            service.requestScan(5);
        }
        super.onDestroy();
    }

    @Override
    protected void onServiceReady() {
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);

        // Only on a first creation; after recreation the FragmentManager has already restored the
        // fragment.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, ScanDirFragment.newInstance())
                    .commit();
        }

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.title_media_directories));
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result = false;

        int id = item.getItemId();
        // The Up button just finishes this activity, returning to whatever lies beneath it.
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRefresh() {
        // Requires the container to hold the ScanDirFragment that onCreate puts there.
        ScanDirFragment fragment = (ScanDirFragment) getFragmentManager().findFragmentById(R.id.container);
        fragment.refresh();
    }
}
