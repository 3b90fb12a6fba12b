package photos.lib.android.ui.dirs;

/**
 * Told when the set of scanned or ignored media directories has changed.
 */
public interface MediaDirsListener {
	void onMediaDirsChanged();
}
