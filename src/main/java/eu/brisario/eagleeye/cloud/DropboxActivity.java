/*
 * Hosts the Dropbox account list in an activity bound to EagleEyeService. onCreate applies the
 * stored theme and installs DropboxFragment into the frame layout. It also turns on the action
 * bar's up arrow. When the activity is destroyed, it asks the bound scan service to scan, passing
 * 8.
 */
package eu.brisario.eagleeye.cloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.api.FolderSelector;

import eu.brisario.eagleeye.EagleEyeService;
import eu.brisario.eagleeye.R;
import eu.brisario.theme.ThemeHelper;

public class DropboxActivity extends ServiceBoundActivity<EagleEyeService> {

    public DropboxActivity() {
        super(EagleEyeService.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is already in effect when views are
        // created.
        ThemeHelper.applyStoredTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame_layout);

        // On recreation, the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, DropboxFragment.newInstance())
                    .commit();
        }
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Dropbox");
    }

    @Override
    protected void onServiceReady() {

    }

    @Override
    protected void onDestroy() {
        // getScanService may return null, in which case no scan is requested.
        FolderSelector scanService = this.getScanService();
        if (scanService != null) {
            scanService.requestScan(8);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
