/*
 * Hosts the media providers screen, which lists persisted document-tree URI permissions, inside a
 * service-bound activity. onCreate inflates a single container layout, shows a
 * UriPermissionsFragment in it, and sets the action bar title and up arrow. The home item finishes
 * the activity. onDestroy passes 6 to requestScan on the scan service, when there is one, before
 * the base class tears down.
 */
package biz.pelterix.android.commons.storage;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.api.FolderSelector;

public class MediaProvidersActivity<S> extends ServiceBoundActivity<S> {
    public MediaProvidersActivity(Class<S> serviceClass) {
        super(serviceClass);
    }

    @Override
    protected void onDestroy() {
        FolderSelector service = getScanService();
        if (service != null) {
            service.requestScan(6);
        }

        super.onDestroy();
    }

    @Override
    protected void onServiceReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame_layout);
        // Skipping the replace after recreation keeps the fragment that the fragment manager
        // restores, instead of stacking a new one over it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, UriPermissionsFragment.newInstance()).commit();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.title_media_providers));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
