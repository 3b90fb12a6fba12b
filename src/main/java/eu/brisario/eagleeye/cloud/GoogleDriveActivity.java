/*
 * Hosts the Google Drive account list, bound to EagleEyeService and themed like the Dropbox
 * screen. onCreate asks for the GET_ACCOUNTS permission if it is missing and closes the screen if
 * that request is refused. It also installs GoogleDriveFragment on first creation. On destroy, it
 * requests a scan of kind ScannerService.GDRIVE from the bound service, if one is available.
 */
package eu.brisario.eagleeye.cloud;

import android.Manifest;
import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;

import biz.pelterix.android.commons.service.ScannerService;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.api.FolderSelector;

import eu.brisario.eagleeye.EagleEyeService;
import eu.brisario.eagleeye.R;
import eu.brisario.theme.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class GoogleDriveActivity extends ServiceBoundActivity<EagleEyeService> {

    public GoogleDriveActivity() {
        super(EagleEyeService.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyStoredTheme(this);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Google Drive");
        List<String> permissions = new ArrayList<>();
        // The list holds only permissions not yet granted, so no dialog appears when access
        // already exists.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.GET_ACCOUNTS);
        }
        if (!permissions.isEmpty()) {
            // The request code 8475 must match the case in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 8475);
        }
        setContentView(R.layout.frame_layout);

        // Skipped on recreation because the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, GoogleDriveFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 8475:
                // An empty result array, as for an interrupted request, counts as a refusal. Only
                // the first entry is checked because only one permission is ever requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onServiceReady() {

    }

    @Override
    protected void onDestroy() {
        FolderSelector scanService = this.getScanService();
        if (scanService != null) {
            // Unlike the Dropbox screen, the scan kind here is a named constant.
            scanService.requestScan(ScannerService.GDRIVE);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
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
