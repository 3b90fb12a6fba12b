/*
 * Adapts the shared collage editor to this app. It supplies the template lists, caption and popup
 * menu, and loads the photos from a folder held by EagleEyeService. onCreate starts and binds that
 * service, and the views are built only when onConnected fires, so photo loading can rely on the
 * folder store. The chosen template set (1 to 4) and map type are kept in this activity's private
 * preferences. Sets 3 and 4 need the "objectFolder" extra because they use the folder's name.
 */
package eu.brisario.eagleeye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;

import biz.pelterix.android.commons.objects.ParcelableObjectFolder;
import biz.pelterix.android.commons.service.ServiceConnector;
import biz.pelterix.android.commons.service.ServiceListener;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.sorting.DateSortKey;
import biz.pelterix.android.commons.sorting.SortedCursor;
import biz.pelterix.api.FolderSelector;
import biz.pelterix.data.store.FolderStore;
import eu.brisario.android.commons.collage.CollageLayout;
import eu.brisario.android.commons.collage.PageLayouts;
import eu.brisario.android.commons.collage.PatternBuilder;
import eu.brisario.android.commons.collage.TemplateFactory;
import eu.brisario.android.commons.collage.TilingFactory;
import eu.brisario.theme.ThemeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CollageActivity extends eu.brisario.android.commons.collage.CollageActivity 
		implements PopupMenu.OnMenuItemClickListener, ServiceListener {

	/**
	 * Kept so onDestroy can unbind exactly the connection that onCreate bound.
	 */
	private ServiceConnector serviceConnection = null;
	
	/**
	 * Passes false and the collage layout to the base editor.
	 */
	public CollageActivity() {
		super(false, R.layout.activity_collage);
	}

	@Override	
	public void onCreate(final Bundle savedInstanceState)
	{
		ThemeHelper.applyStoredTheme(this);
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// Without a folder, sets 3 and 4 cannot be built, so a stored 3 is moved to 1 and a stored
		// 4 to 2 by subtracting 2.
		final ParcelableObjectFolder folder = bundle.getParcelable("objectFolder");
		if (folder == null) {
			int templateSet = getPreferences(Activity.MODE_PRIVATE).getInt("templateSet", 1);
			if (templateSet > 2) {
				getPreferences(Activity.MODE_PRIVATE).edit().putInt("templateSet", templateSet - 2).apply();
			}
		}
		// The service is started as well as bound, so it can outlive this activity's binding.
		// Binding triggers onConnected, which builds the views.
		Intent serviceIntent = new Intent(this, EagleEyeService.class);
        this.startService(serviceIntent);
        serviceConnection = new ServiceConnector(this);
        this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
		if (serviceConnection != null) {
			this.unbindService(serviceConnection);
		}
	}

	@Override
	protected boolean isUnlocked() {
		return true;
	}

	@Override
	protected void onLockedTemplateClick() {
	}

	@Override
	protected String getCaption() {
		// Ad-free users get no caption at all; everyone else gets the fixed attribution text.
		if (AdPolicy.isAdFree(this)) {
			return null;
		}
		return "Composed by EagleEye for Android";
	}

	@Override
	protected List<CollageLayout> getTemplates(int photoCount) {
		// 1 gives pattern layouts, 3 page layouts and 4 factory templates. Any other value,
		// including 2, gives tilings. Cases 3 and 4 dereference the folder, so they need the
		// "objectFolder" extra, which is why the popup disables those sets when it is missing.
		switch (photoCount) {
		case 1: {
			return PatternBuilder.buildAll(getCaptionSize(), null);
		}
		case 3: {
			Intent intent = this.getIntent();
			Bundle bundle = intent.getExtras();
			final ParcelableObjectFolder folder = bundle.getParcelable("objectFolder");
			return PageLayouts.createLayouts(this, getCaptionSize(), folder.getName(), null);
		}
		case 4: {
			Intent intent = this.getIntent();
			Bundle bundle = intent.getExtras();
			final ParcelableObjectFolder folder = bundle.getParcelable("objectFolder");
			return TemplateFactory.createTemplates(this, getCaptionSize(), folder.getName());
		}
		default:
			return TilingFactory.createAllTiles(getCaptionSize());
		}
	}

	@Override
	protected float getCaptionSize() {
		// One caption size is passed to every template factory above.
		return 0.02f;
	}
	
	@Override
	protected PopupMenu createPopupMenu(final View view) {
		final PopupMenu popup = new PopupMenu(this, view);
		final MenuInflater inflater = popup.getMenuInflater();
    	inflater.inflate(R.menu.popup_collage, popup.getMenu());
    	popup.setOnMenuItemClickListener(this);
    	final Menu menu = popup.getMenu();
    	// Map types make sense only when every item is a map, so the submenu is otherwise
    	// disabled. When the map is not ready yet, no map type is checked.
    	if (!hasOnlyMapItems()) {
    		menu.findItem(R.id.menu_map_type).setEnabled(false);
    	} else {
    		if (getMap() != null) {
    			switch (getMap().getMapType()) {
    			case GoogleMap.MAP_TYPE_NORMAL:
    				menu.findItem(R.id.menu_map_normal).setChecked(true);
    				break;
    			case GoogleMap.MAP_TYPE_SATELLITE:
    				menu.findItem(R.id.menu_map_satellite).setChecked(true);
    				break;
    			case GoogleMap.MAP_TYPE_TERRAIN:
    				menu.findItem(R.id.menu_map_terrain).setChecked(true);
    				break;
    			case GoogleMap.MAP_TYPE_HYBRID:
    				menu.findItem(R.id.menu_map_hybrid).setChecked(true);
    				break;
    			}

    		}
    	}
    	// The default of 1 matches the first entry, so a fresh install shows set 1 as checked.
    	final int templateSet = getPreferences(Activity.MODE_PRIVATE).getInt("templateSet", 1);
    	Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		final ParcelableObjectFolder folder = bundle.getParcelable("objectFolder");
		// Sets 3 and 4 read the folder's name in getTemplates, so they are greyed out when no
		// folder was passed in.
		if (folder == null) {
			menu.findItem(R.id.set3).setEnabled(false);
			menu.findItem(R.id.set4).setEnabled(false);
    	}
		switch (templateSet) {
    	case 1:
    		menu.findItem(R.id.set1).setChecked(true);
    		break;
    	case 2:
    		menu.findItem(R.id.set2).setChecked(true);
    		break;
    	case 3:
    		menu.findItem(R.id.set3).setChecked(true);
    		break;
    	case 4:
    		menu.findItem(R.id.set4).setChecked(true);
    		break;
    	}
    	return popup;
	}
    
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
    	final int itemId = item.getItemId();
    	// Each set choice is stored before it is applied, so the popup shows it as checked next
    	// time and onCreate can adjust it.
    	if (itemId == R.id.set1) {
    		getPreferences(Activity.MODE_PRIVATE).edit().putInt("templateSet", 1).apply();
    		applyTemplate(getTemplatesForCount(1));
    		return true;
    	} else if (itemId == R.id.set2) {
    		getPreferences(Activity.MODE_PRIVATE).edit().putInt("templateSet", 2).apply();
    		applyTemplate(getTemplatesForCount(2));
    		return true;
    	} else if (itemId == R.id.set3) {
    		getPreferences(Activity.MODE_PRIVATE).edit().putInt("templateSet", 3).apply();
    		applyTemplate(getTemplatesForCount(3));
    		return true;
    	} else if (itemId == R.id.set4) {
    		getPreferences(Activity.MODE_PRIVATE).edit().putInt("templateSet", 4).apply();
    		applyTemplate(getTemplatesForCount(4));
    		return true;
	    } else if (itemId == R.id.menu_map_hybrid) {
	    	// The map type is stored and shown only when a map exists. The click still counts as
	    	// handled either way.
	    	if (getMap() != null) {
	    		getPreferences(Activity.MODE_PRIVATE).edit().putInt("mapType", GoogleMap.MAP_TYPE_HYBRID).apply();
				getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
				item.setChecked(true);
	    	}
    		return true;
	    } else if (itemId == R.id.menu_map_normal) {
	    	if (getMap() != null) {
	    		getPreferences(Activity.MODE_PRIVATE).edit().putInt("mapType", GoogleMap.MAP_TYPE_NORMAL).apply();
				getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
				item.setChecked(true);
	    	}
    		return true;
	    } else if (itemId == R.id.menu_map_satellite) {
	    	if (getMap() != null) {
	    		getPreferences(Activity.MODE_PRIVATE).edit().putInt("mapType", GoogleMap.MAP_TYPE_SATELLITE).apply();
				getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				item.setChecked(true);
	    	}
    		return true;
	    } else if (itemId == R.id.menu_map_terrain) {
	    	if (getMap() != null) {
	    		getPreferences(Activity.MODE_PRIVATE).edit().putInt("mapType", GoogleMap.MAP_TYPE_TERRAIN).apply();
				getMap().setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				item.setChecked(true);
	    	}
    		return true;
    	}
    	// Items this popup does not know fall through to the activity's options handling.
    	return super.onOptionsItemSelected(item);
    }

    @Override
    protected ArrayList<Uri> loadPhotoUris() {
    	// The base class gets the first chance; only a null result leads to loading from the
    	// folder store below.
    	ArrayList<Uri> uris = super.loadPhotoUris();
    	if (uris == null) {
    		Intent intent = this.getIntent();
    		Bundle bundle = intent.getExtras();
    		final ParcelableObjectFolder folder = bundle.getParcelable("objectFolder");
    		// Needs the bound scan service, which is available because views, and so photo
    		// loading, start from onConnected.
    		final FolderStore store = serviceConnection.getScanService().getFolderStore();
    		final SortedCursor cursor = new SortedCursor((RecordCursor) store.queryByCriteria(folder));
    		// Passing true to the date key sets the direction, and the device's default time zone
    		// is used for the dates.
    		cursor.sortBy(new DateSortKey(true, TimeZone.getDefault()));
    		uris = new ArrayList<Uri>();
    		while (cursor.moveToNext()) {
    			// Each sorted key is looked up on its own, and the record's bytes are read as the
    			// photo's URI string. Keys with no record are skipped, and every cursor is closed
    			// after use.
    			final RecordCursor imageCursor = (RecordCursor) store.queryByKey(cursor.getItemKey());
    			if (imageCursor.moveToFirst()) {
    				uris.add(Uri.parse(new String(imageCursor.getData())));
    			}
    			imageCursor.close();
    		}
    		cursor.close();
    	}
    	return uris;
	}

	@Override
	public void onConnected(final FolderSelector service) {
		initViews();
	}
}
