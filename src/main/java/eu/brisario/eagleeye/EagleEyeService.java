/*
 * Runs the app's background scanner and posts the daily look-back notification. A "lookback" start
 * command picks folders whose date matches today's day of month, then waits for the folder store
 * to report the newest one's first item before building the notification, with the item's bitmap
 * when one arrives. createPlatform keeps a node ID in private preferences so the store keeps the
 * same identity across restarts. The unbound flag, set in onUnbind and cleared in onRebind, lets
 * the refresh and dismiss callbacks stop the service once its remaining work ends.
 */
package eu.brisario.eagleeye;

import android.app.Notification;
import android.app.Notification.BigPictureStyle;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;

import biz.pelterix.android.commons.service.ScanServiceHandle;
import biz.pelterix.android.commons.service.ScannerService;
import biz.pelterix.android.commons.preview.ObjectStore;
import biz.pelterix.api.SelectionListener;
import biz.pelterix.data.folder.FolderComparator;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.data.store.ChangeListener;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.scan.ObjectId;
import biz.pelterix.scan.StoreHandle;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.util.HexUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class EagleEyeService extends ScannerService implements SelectionListener {
	
	/**
	 * Volatile because it is written by the binding callbacks and read by the scan callbacks
	 * onRefresh and onDismiss.
	 */
	private volatile boolean unbound = false;
	
	public EagleEyeService() {
		super(2, true);
		addScanListener(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		// This is the action that LookBackAlarmReceiver sends; other starts only run the base
		// scanner logic.
		if (intent != null && "lookback".equals(intent.getAction())) {
			List<FolderInfo> nearFolders = new ArrayList<FolderInfo>(); 
			Calendar nowCalendar = Calendar.getInstance();
			int nowMonth = nowCalendar.get(Calendar.MONTH);
			int nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH);
			int nowYear = nowCalendar.get(Calendar.YEAR);
			Calendar dateCalendar = Calendar.getInstance();
			FolderInfo folder;
			org.ocpsoft.prettytime.PrettyTime timeFormat = new org.ocpsoft.prettytime.PrettyTime();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean byMonth = SettingsFragment.isDailyReminderMonths(preferences);
			Iterator<FolderInfo> it = this.getFolderStore().loadFolders(14, false).iterator();
			while (it.hasNext()) {
				folder = it.next();
				// Folders without a Date payload are skipped.
				Date date = (Date) folder.getPayload();
				if (date != null) {
					dateCalendar.setTime(date);
					// Same day of month is required. Same month in an earlier or later year always
					// matches; with the months setting, another month in this year also matches.
					// For example, if today is the 15th, the 15th of this month in another year
					// matches, the 15th of another month this year matches only with the setting,
					// and the 15th of another month in another year never matches.
					if (dateCalendar.get(Calendar.DAY_OF_MONTH) == nowDay) {
						if ((dateCalendar.get(Calendar.MONTH) == nowMonth) && (dateCalendar.get(Calendar.YEAR) != nowYear)) {
							// The folder's name is replaced by relative time text, which becomes
							// the notification's text.
							folder.setName(timeFormat.format(date));
							nearFolders.add(folder);
						} else if (byMonth && (dateCalendar.get(Calendar.MONTH) != nowMonth) && (dateCalendar.get(Calendar.YEAR) == nowYear)) {
							folder.setName(timeFormat.format(date));
							nearFolders.add(folder);
						}
					}
				}
			}
			Collections.sort(nearFolders, new FolderComparator());
			if (!nearFolders.isEmpty()) {
				final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				final Intent lookbackIntent = new Intent(this, PhotoFolderChoiceActivity.class);
				lookbackIntent.setAction("lookback");
				lookbackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, lookbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// The last folder after sorting with FolderComparator is the one announced.
				final FolderInfo latest = nearFolders.get(nearFolders.size() - 1 );
				ObjectRef ref = latest.getFirstItem();
				// The notification is built only when the store reports this item, so its image
				// can be attached. A null attachment gives a plain text notification.
				this.getFolderStore().addListener(ref, new ChangeListener() {

					@Override
					public void onChanged(ObjectRef objectRef, Object attachment) {
						final Builder notificationBuilder = new Notification.Builder(EagleEyeService.this)
										.setSmallIcon(R.drawable.notification_look_back)
										.setContentTitle(getResources().getString(R.string.title_look_back))
										.setContentText(latest.getName())
										.setAutoCancel(true)
										.setWhen(System.currentTimeMillis())
										.setContentIntent(contentIntent);
						if (attachment != null) {
							// The big picture style needs Jelly Bean or later; older versions get
							// the bitmap as the large icon.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								BigPictureStyle style = new Notification.BigPictureStyle()
										.bigPicture((Bitmap) attachment)
										.setBigContentTitle(getResources().getString(R.string.title_look_back))
										.setSummaryText(latest.getName());
								notificationBuilder.setStyle(style);
							} else {
								notificationBuilder.setLargeIcon((Bitmap) attachment);
							}
						}
						// A fixed ID means a new look-back notification replaces the previous one
						// rather than stacking.
						mNotifyMgr.notify(222222, notificationBuilder.getNotification());
					}
					
				});
			}
		}
		return ret;
	}

	@Override
	protected StoreHandle createPlatform() {
		final SharedPreferences preferences = this.getSharedPreferences("ReacherService", MODE_PRIVATE);
		// Reusing the stored ID keeps the same identity across restarts; only the first run
		// creates one and saves it as text.
		final String nodeID = preferences.getString("nodeID", null);
		StoreHandle store;
		if (nodeID != null) {
			store = new ScanServiceHandle(new ObjectId(HexUtils.fromHex(nodeID)));
		} else {
			final ObjectId ownerID = new ObjectId(1);
			preferences.edit().putString("nodeID", ownerID.asText()).apply();
			store = new ScanServiceHandle(ownerID);
		}
		return store;
	}

	@Override
	protected FolderStore createStore() {
		return new ObjectStore(this, 10, false, true);
	}

	@Override
	protected boolean shouldShowProgress() {
		return AppPreferences.isScanNotificationsEnabled(PreferenceManager.getDefaultSharedPreferences(this));
	}

	@Override
	public void onRefresh() {
		// After unbinding, a refresh means scanning has ended, so the service stops once geocoding
		// has too.
		if (unbound && !isGeocoding()) {
			this.stopSelf();
		}
	}
	
	@Override
	public void onDismiss() {
		// The matching check for the end of geocoding: stop once unbound and no scan is running.
		if (unbound && !isScanning()) {
			this.stopSelf();
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		unbound = true;
		// Stops at once if nothing is scanning or geocoding. Otherwise the refresh and dismiss
		// callbacks stop it later.
		if (!isScanning() && !isGeocoding()) {
			this.stopSelf();
		}
		// Returning true makes Android call onRebind on the next bind, which clears the unbound
		// flag.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		unbound = false;
	}
	
}
