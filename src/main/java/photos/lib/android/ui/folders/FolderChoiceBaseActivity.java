package photos.lib.android.ui.folders;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import biz.pelterix.android.commons.preview.ObjectStore;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.android.commons.storage.RefreshListener;
import biz.pelterix.api.FolderSelector;
import biz.pelterix.api.SelectionListener;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.data.folder.ItemComparator;
import biz.pelterix.data.store.FolderStore;

import java.util.Collections;
import java.util.List;

import photos.lib.android.ui.adapters.FolderAdapter;
import photos.lib.android.ui.dirs.MediaDirsListener;

/**
 * Folder chooser: binds the scan service and shows the folders of the index in the GridView
 * android.R.id.list of the given layout. A click goes to onFolderSelected, a long click to
 * onItemLongClick. The grid is reloaded when a scan ends. A subclass that is a MediaDirsListener
 * is told when the media directories change (RefreshListener, as DirectoryPathDialog calls it).
 */
public abstract class FolderChoiceBaseActivity<S> extends ServiceBoundActivity<S>
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RefreshListener {

	private final int layoutRes;
	/**
	 * Held here because the service keeps its listeners only by weak reference.
	 */
	private final SelectionListener scanListener = new SelectionListener() {
		@Override
		public void onRefresh() {
			onScanStateChanged();
		}

		@Override
		public void onDismiss() {
		}
	};

	public FolderChoiceBaseActivity(Class<S> serviceClass, int layoutRes) {
		super(serviceClass);
		this.layoutRes = layoutRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);
		GridView gridView = (GridView) findViewById(android.R.id.list);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		if (isChildActivity()) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Before the service binds there is nothing to read; onServiceBound does the first load.
		if (getScanService() != null) {
			refreshFolders();
		}
	}

	@Override
	protected void onServiceReady() {
		getScanService().addScanListener(scanListener);
		onServiceBound();
	}

	/**
	 * Called once the scan service is bound; loads the folders.
	 */
	public void onServiceBound() {
		refreshFolders();
	}

	/**
	 * Called when a scan has ended (off the UI thread); reloads the folders.
	 */
	public void onScanStateChanged() {
		refreshFolders();
	}

	public FolderSelector getEagleEyeService() {
		return getScanService();
	}

	@Override
	public void onRefresh() {
		if (this instanceof MediaDirsListener) {
			((MediaDirsListener) this).onMediaDirsChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onFolderSelected((FolderInfo) parent.getItemAtPosition(position));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isChildActivity()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lists the folder paths of the index off the UI thread, sorted by name, and shows them.
	 */
	protected void refreshFolders() {
		final FolderSelector service = getScanService();
		if (service == null) {
			return;
		}
		new Thread("Folder Refresh") {
			@Override
			public void run() {
				final FolderStore store = service.getFolderStore();
				final List<FolderInfo> folders = ((ObjectStore) store).listFolderPaths(false);
				Collections.sort(folders, new ItemComparator());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GridView gridView = (GridView) findViewById(android.R.id.list);
						if (gridView.getAdapter() instanceof FolderAdapter) {
							((FolderAdapter) gridView.getAdapter()).setFolders(folders);
						} else {
							gridView.setAdapter(new FolderAdapter(FolderChoiceBaseActivity.this, new Handler(), store, folders));
						}
					}
				});
			}
		}.start();
	}

	public abstract void onFolderSelected(FolderInfo folder);

	/**
	 * True for a chooser opened from another screen of the app: Up then closes it.
	 */
	protected abstract boolean isChildActivity();
}
