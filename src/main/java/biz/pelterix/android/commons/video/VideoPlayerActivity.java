/*
 * Hosts video playback in an activity. It resolves the video URI from a VIEW intent's data or a
 * "uri" string extra, turns it into a DocumentFile, and adds a VideoPlayerFragment into the
 * content area. The action bar overlays the video with a translucent background, and a worker
 * thread fills in its title from the file's name. The options menu depends on the URI scheme:
 * share appears only for file URIs, and a copy-whole-file-first toggle kept in default shared
 * preferences is shown only for schemes other than content, file, http, https and rtsp on API 23
 * and up.
 */
package biz.pelterix.android.commons.video;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import biz.pelterix.android.commons.R;
import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.FileOps;

import java.io.IOException;

public class VideoPlayerActivity extends Activity {
	private DocumentFile dataSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content is added, so this comes before the
		// action bar and fragment setup.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		final ActionBar actionBar = getActionBar();
		
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Alpha 136 of 255 gives black at about 53 percent opacity, used for the main, stacked and
		// split bars alike.
		ColorDrawable colorDrawable = new ColorDrawable(Color.argb(136, 0, 0, 0));
		actionBar.setBackgroundDrawable(colorDrawable);
		actionBar.setStackedBackgroundDrawable(colorDrawable);
		actionBar.setSplitBackgroundDrawable(colorDrawable);
		
		Uri uri;
		if(Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			//this activity is called from external app
			uri = getIntent().getData();
		}
		else {
			// Internal launches pass the URI as a string under the "uri" extra.
			final String sourceName = getIntent().getExtras().getString("uri");
			uri = Uri.parse(sourceName);
		}
		try {
			// On failure dataSource is null; the title thread and the menu both check for that.
			dataSource = FileOps.forUri(this, uri);
		} catch (IOException e) {
			dataSource = null;
			Log.d("VideoPlayer", e.getLocalizedMessage());
		}
		
		// getName can throw IOException and runs off the UI thread; only setTitle is posted back,
		// since views must be changed on the UI thread.
		new Thread() {
			@Override
			public void run() {
			    final String title;
				// the source could not be opened, so there is no title to show
				if(dataSource == null) return;
				try {
					title = dataSource.getName();
					if(title == null) return;
				} catch (IOException e) {
					return;
				}
				
				VideoPlayerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						actionBar.setTitle(title);
					}
				});
			}
		}.start();

		
		// After a recreate the fragment manager restores the existing fragment, so a new one is
		// added only on first creation.
		if (savedInstanceState == null) {
			final VideoPlayerFragment playerFragment = new VideoPlayerFragment();
			getFragmentManager().beginTransaction().add(android.R.id.content, playerFragment).commit();
		}
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_video_player, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Without a source there is nothing to share or configure.
		if(dataSource == null) {
			menu.findItem(R.id.menu_share).setVisible(false);
			menu.findItem(R.id.menu_settings).setVisible(false);
		}
		else {
			String scheme = dataSource.getUri().getScheme();
			
			// Sharing sends the URI itself, so it is offered only for file URIs.
			boolean localItem = scheme.equals("file");
			menu.findItem(R.id.menu_share).setVisible(localItem);
			
			boolean playedFromUri = scheme.equalsIgnoreCase("content") 
					|| scheme.equalsIgnoreCase("file")
					|| scheme.equalsIgnoreCase("http")
					|| scheme.equalsIgnoreCase("https")
					|| scheme.equalsIgnoreCase("rtsp");
			if(playedFromUri) {
				menu.findItem(R.id.menu_settings).setVisible(false);
			}
			else {
				// other schemes: offer the copy-whole-file-first setting on API 23+
				if(Build.VERSION.SDK_INT >= 23) {
					menu.findItem(R.id.menu_settings).setVisible(true);
					// The check mark is set from the stored preference each time the menu is
					// prepared.
					menu.findItem(R.id.menu_copy_whole_file_first).setChecked(isCopyWholeFileFirst());
				}
				else {
					menu.findItem(R.id.menu_settings).setVisible(false);
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
		int id = item.getItemId();
		if(id == android.R.id.home) {
			finish();
		}
		else if(id == R.id.menu_rotate_screen) {
			// Toggles between the two fixed orientations; any other reported orientation leaves
			// the request unchanged.
			switch(getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			}
		}
		else if(id == R.id.menu_share) {
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("video/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, dataSource.getUri());
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.title_share)));
		}
		else if(id == R.id.menu_copy_whole_file_first) {
			// Flips the stored preference and the check mark together; apply writes the preference
			// asynchronously.
			boolean newValue = !isCopyWholeFileFirst();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("copyWholeFileFirst", newValue).apply();
			item.setChecked(newValue);
		}
		else {
		    handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// package-private
	DocumentFile getDataSource() {
		return dataSource;
	}
	
    /**
     * Defaults to false when the preference has never been set.
     */
    boolean isCopyWholeFileFirst() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("copyWholeFileFirst", false);
    }

}
