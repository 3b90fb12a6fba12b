/*
 * Service-bound activity that shows NetworkDrivesFragment in its container, adding it only on
 * first creation so a recreated activity keeps the restored fragment. The home item finishes the
 * screen, and onDestroy passes 7 to requestScan before the base teardown. NetworkDriveDialog calls
 * refreshList after saving, which rebuilds the fragment's rows.
 */
package biz.pelterix.android.commons.storage;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.api.FolderSelector;

public class NetworkDrivesActivity<S> extends ServiceBoundActivity<S> {
    public NetworkDrivesActivity(Class<S> serviceClass) {
        super(serviceClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame_layout);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, NetworkDrivesFragment.newInstance()).commit();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.title_network_drives));
    }

    @Override
    protected void onServiceReady() {}

    @Override
    protected void onDestroy() {
        // The service may be unavailable; requestScan(7) is sent only when it is.
        FolderSelector service = getScanService();
        if (service != null) {
            service.requestScan(7);
        }
        super.onDestroy();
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


    public void refreshList() {
        // Finds the fragment by container id and casts it, relying on onCreate having placed a
        // NetworkDrivesFragment in R.id.container. The fragment's refresh also needs its view to
        // exist.
        NetworkDrivesFragment fragment = (NetworkDrivesFragment) getFragmentManager().findFragmentById(R.id.container);
        fragment.refresh();
    }
}
