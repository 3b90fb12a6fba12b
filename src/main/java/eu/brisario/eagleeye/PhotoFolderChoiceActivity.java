/*
 * Top-level folder chooser: it applies the theme, shows a banner, binds the in-app billing
 * service, asks for storage and location permissions, and sometimes offers the purchase dialog.
 * Picking a folder opens PhotoGridActivity; when this screen was started for GET_CONTENT, the
 * grid's OK result is passed back and this screen finishes. Changes in scan state and media
 * directories refresh the options menu. A long press on a folder opens a popup of folder actions.
 * Rename requests go to a file operation dialog, and completed file operations reload the folder
 * list.
 */
package eu.brisario.eagleeye;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdView;

import java.util.Random;

import biz.pelterix.android.commons.objects.fileops.RenameCallback;
import biz.pelterix.android.commons.service.ScannerService;
import biz.pelterix.data.folder.FolderInfo;
import eu.brisario.android.commons.billing.BillingHolder;
import eu.brisario.android.commons.billing.BillingServiceConnection;
import eu.brisario.android.commons.feedback.FeedbackManager;
import eu.brisario.android.commons.files.FileOpListener;
import eu.brisario.theme.ThemeHelper;
import photos.lib.android.ui.adapters.FolderAdapter;
import photos.lib.android.ui.dirs.MediaDirsListener;
import photos.lib.android.ui.folders.FolderChoiceBaseActivity;

public class PhotoFolderChoiceActivity extends FolderChoiceBaseActivity<EagleEyeService> implements MediaDirsListener,
		BillingHolder, RenameCallback, FileOpListener {

	/**
	 * Kept so onDestroy can unbind it, and cast back to BillingServiceConnection for
	 * getBillingHelper.
	 */
	private ServiceConnection billingConnection = null;

	public PhotoFolderChoiceActivity() {
		super(EagleEyeService.class, R.layout.activity_photo_folder_choice);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyStoredTheme(this);
		super.onCreate(savedInstanceState);
		
		AdsHelper.setupBanner(this, (AdView) findViewById(R.id.banner));

		this.billingConnection = new BillingServiceConnection(this);

		// The billing service is bound by action and explicit store package; BIND_AUTO_CREATE
		// starts it if it is not running.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, this.billingConnection, Context.BIND_AUTO_CREATE);

		// Android drops a second request made while one is open, so storage (code 1) is asked
		// together with location, or location alone under code 2. onRequestPermissionsResult
		// handles only code 1, so the location result is ignored.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
		}

		// Users without premium get the products dialog with a 1 in 20 chance on each onCreate,
		// since nextInt(20) returns 0 to 19. It cannot be cancelled, and its tag lets
		// onActivityResult find it again.
		if (!AdsHelper.isPremium(PhotoFolderChoiceActivity.this) && (new Random().nextInt(20) == 0)) {
			DialogFragment dialog = InAppProductsDialog.newInstance();
			dialog.setCancelable(false);
			dialog.show(getFragmentManager(), "Purchase Dialog");
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // Only the first entry, the storage permission, is checked; once it is granted a
	            // full scan starts and the menu is rebuilt so the scan item shows it.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		getEagleEyeService().requestScan(ScannerService.ALL);
	            	invalidateOptionsMenu();	            	
	            }
	            return;
	        }
	    }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.billingConnection != null) {
			unbindService(this.billingConnection);
		}
	}

	@Override
	public void onServiceBound() {
		super.onServiceBound();
		// The menu depends on the service, so it is rebuilt once the service is bound.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_photo_folder_choice, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Until the service is bound the scan item stays as inflated; onServiceBound invalidates
		// the menu so this runs again.
		if (getEagleEyeService() != null) {
			MenuItem scanItem = menu.findItem(R.id.menu_scan);
			if (getEagleEyeService().isScanning()) {
				// While a scan runs, the item shows a progress indicator and cannot start another
				// scan.
				scanItem.setActionView(R.layout.actionbar_indeterminate_progress);
				scanItem.setEnabled(false);
			} else {
				scanItem.setActionView(null);
				scanItem.setEnabled(true);
			}
		}
		return true;
	}

	@Override
	public void onFolderSelected(FolderInfo folder) {
		Intent intent = new Intent(this, PhotoGridActivity.class);
		// FolderInfo is cast to Parcelable so it can travel as an extra under the key
		// objectFolder.
		intent.putExtra("objectFolder", (Parcelable) folder);

		// GET_CONTENT is passed on so the grid also acts as a picker, and its result returns under
		// code 20484.
		if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 20484);
		} else {
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 20484) {
			// Only an OK result is passed back and closes this screen; a cancel leaves the user
			// here to pick another folder.
			if (resultCode == RESULT_OK) {
				setResult(resultCode, intent);
				finish();
			}
		} else if (requestCode == 38473) {
			// The purchase flow was started on this activity, so its result is handed to the
			// products dialog that asked for it.
			Fragment dialog = getFragmentManager().findFragmentByTag("Purchase Dialog");
			if (dialog != null) {
				dialog.onActivityResult(requestCode, resultCode, intent);
			}
		}
		// The base class still receives every result, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean result = true;

		if (id == R.id.menu_scan) {
			// The scan item opens a deep scan dialog rather than starting a scan directly.
			DialogFragment dialog = DeepScanDialogFragment.newInstance();
			dialog.show(getFragmentManager(), "Deep Scan Dialog");
		} else if (id == R.id.menu_recommend) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			String shareBody = getResources().getString(R.string.url_eagleeye);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.dialog_title_recommend_eagleeye)));
		} else if (id == R.id.menu_my_other_apps) {
			Uri uri = Uri.parse("market://search?q=Example%20Developer&c=apps");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			// NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with
			// MULTIPLE_TASK opens it in a task of its own.
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				// If no app handles the market: scheme, the same search opens as a web page.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/search?q=Example%20Developer&c=apps")));
			}
		} else if (id == R.id.menu_purchase_products) {
			DialogFragment dialog = InAppProductsDialog.newInstance();
			dialog.setCancelable(false);
			dialog.show(getFragmentManager(), "Purchase Dialog");
		} else if (id == R.id.menu_blog) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example"));
			startActivity(intent);
		} else if (id == R.id.menu_rate_app) {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
			}
			// The app is marked as rated as soon as either store link opens, whether or not a
			// rating is left.
			FeedbackManager.markRated(this);
		} else if (id == R.id.menu_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else {
			result = super.onOptionsItemSelected(item);
		}    
		return result;
	}

	@Override
	public void onScanStateChanged() {
		// Scan state can change off the main thread, so the menu refresh is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
		super.onScanStateChanged();
	}

	@Override
	protected boolean isChildActivity() {
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView adapterView, View view, int index, long id) {
		// The long-pressed folder is taken from the grid's FolderAdapter by its position.
		final FolderInfo folder = (FolderInfo) ((FolderAdapter) ((GridView) adapterView).getAdapter()).getItem(index);

		PopupMenu popupMenu = new PopupMenu(this, view);
		popupMenu.getMenuInflater().inflate(R.menu.popup_folder, popupMenu.getMenu());

		Menu menu = popupMenu.getMenu();
		
		// Rename and ignore directory are offered only for folders of kind 1; other kinds keep the
		// rest of the popup items.
		if (folder.getKind() != 1) {
			menu.findItem(R.id.menu_rename).setVisible(false);
			menu.findItem(R.id.menu_ignore_directory).setVisible(false);
		}

		popupMenu.setOnMenuItemClickListener(new FolderMenuItemClickListener(this, folder));
		popupMenu.show();

		return true;
	}

	@Override
	public void onMediaDirsChanged() {
		// Any change to the media directories triggers a rescan of the disk and a menu refresh.
		getEagleEyeService().requestScan(ScannerService.DISK);
		invalidateOptionsMenu();
	}

	@Override
	public BillingServiceConnection getBillingHelper() {
		return (BillingServiceConnection) billingConnection;
	}

	@Override
	public void onRename(Uri folder, String newName) {
		// Passes 6 as the operation code with the folder and new name; the dialog cannot be
		// dismissed with back or by tapping outside it.
		DialogFragment dialog = FileOperationDialog.newRenameInstance(6, folder, newName);
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "Folder Rename Dialog");
	}

	/* FileOpListener implementation: a finished rename (6) reloads the folders. */
	@Override
	public void onCompleted(int operation, Uri result) {
		// Neither the operation nor the result is read, so every completed operation reloads the
		// folder list.
		refreshFolders();
	}

	@Override
	public void onStarted(int operation) {
	}

	@Override
	public void onProgress(int operation) {
	}

	@Override
	public void onFailed(int operation) {
	}
}
