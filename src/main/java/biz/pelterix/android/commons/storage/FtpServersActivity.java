/*
 * Hosts FtpServersFragment in a plain container and connects to a service through
 * ServiceBoundActivity, typed by S. FtpServerDialog calls refreshServers after each change, and
 * destroying the screen asks the bound service for a scan.
 */
package biz.pelterix.android.commons.storage;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.api.FolderSelector;

public class FtpServersActivity<S> extends ServiceBoundActivity<S> {

    public FtpServersActivity( Class<S> type ) {
        super(type);
    }

    @Override
    protected void onServiceReady() {

    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);

        // On recreation the FragmentManager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, FtpServersFragment.newInstance())
                    .commit();
        }

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_ftp_servers);
    }

    @Override
    protected void onDestroy() {
        // Skipped when no service is bound; the request is made before super.onDestroy runs the
        // base teardown.
        FolderSelector service = getScanService();
        if (service != null) {
            service.requestScan(11);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result = false;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    public void refreshServers() {
        // Assumes the container still holds the FtpServersFragment added in onCreate and that its
        // view exists.
        FtpServersFragment fragment = (FtpServersFragment) getFragmentManager().findFragmentById(R.id.container);
        fragment.refresh();
    }
}
