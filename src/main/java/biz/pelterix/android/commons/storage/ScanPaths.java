/*
 * Works out which directories a media scan should cover and which it should skip. Each list joins
 * the primary external storage, chosen by its current mount state, with a user-edited set kept in
 * the "ScanPaths" preferences file. When no set has been stored, device-derived defaults stand in.
 * DirectoryPathDialog edits the stored sets through the package-private setters, and the clear
 * methods drop a key so that its defaults apply again.
 */
package biz.pelterix.android.commons.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ScanPaths {

    private static String scanPathsKey = "optionalScanPaths";
    private static String ignorePathsKey = "optionalIgnorePaths";

    /**
     * Primary storage is added only while it is mounted, read-only included, so the result may
     * hold just the stored paths.
     */
    public static Set<String> getScanPaths( Context context ) {
        Set<String> scanPaths = getMountedStoragePaths();
        scanPaths.addAll(getStoredScanPaths(context));
        return scanPaths;
    }

    /**
     * Unmounted primary storage is listed here so that a scan skips it.
     */
    public static Set<String> getIgnorePaths( Context context ) {
        Set<String> ignorePaths = getUnmountedStoragePaths();
        ignorePaths.addAll(getStoredIgnorePaths(context));
        return ignorePaths;
    }

    static void setScanPaths( Context context, Set<String> scanPaths ) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putStringSet(scanPathsKey, scanPaths).apply();
    }

    static void setIgnorePaths( Context context, Set<String> ignorePaths ) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putStringSet(ignorePathsKey, ignorePaths).apply();
    }

    static void clearIgnorePaths( Context context ) {
        SharedPreferences prefs = getPreferences(context);
        // Removing the key, unlike storing an empty set, brings back getDefaultIgnorePaths on the
        // next read.
        prefs.edit().remove(ignorePathsKey).apply();
    }

    static void clearScanPaths( Context context ) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().remove(scanPathsKey).apply();
    }

    static Set<String> getMountedStoragePaths() {
        Set<String> paths = new HashSet<>();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File path = Environment.getExternalStorageDirectory();
            if (path != null) {
                paths.add(path.getPath());
            }
        }
        return paths;
    }

    static Set<String> getStoredScanPaths( Context context ) {
        SharedPreferences prefs = getPreferences(context);
        Set<String> defaultPaths = getDefaultScanPaths();
        // Defaults are used only when the key is absent; a stored empty set stays empty.
        Set<String> scanPaths = prefs.getStringSet(scanPathsKey, defaultPaths);
        // A copy, because the set getStringSet returns must not be modified and callers add and
        // remove entries.
        return new HashSet<>(scanPaths);
    }

    static Set<String> getStoredIgnorePaths( Context context ) {
        SharedPreferences prefs = getPreferences(context);
        Set<String> defaultPaths = getDefaultIgnorePaths();
        Set<String> ignorePaths = prefs.getStringSet(ignorePathsKey, defaultPaths);
        return new HashSet<>(ignorePaths);
    }

    static Set<String> getUnmountedStoragePaths() {
        Set<String> paths = new HashSet<>();
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File path = Environment.getExternalStorageDirectory();
            if (path != null) {
                paths.add(path.getAbsolutePath());
            }
        }
        return paths;
    }

    private static SharedPreferences getPreferences( Context context ) {
        return context.getSharedPreferences("ScanPaths", Context.MODE_PRIVATE);
    }

    private static Set<String> getDefaultScanPaths() {
        Set<String> scanPaths = new HashSet<>();

        // Before Lollipop the filesystem roots are scanned too; getDefaultIgnorePaths adds system
        // directories under the same condition.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            File[] roots = File.listRoots();
            if (roots != null) {
                for (File root : roots) {
                    scanPaths.add(root.getPath());
                }
            }
        }

        String exStorage = System.getenv("EXTERNAL_STORAGE");
        if (exStorage != null) {
            // The variable holds a colon-separated list. Empty pieces such as those from "::" are
            // skipped, and only existing directories are kept; for example,
            // "/storage/sdcard1:/storage/usb" adds both if both exist.
            for (String path : exStorage.split(":")) {
                if (!path.isEmpty()) {
                    File file = new File(path);
                    if (file.isDirectory()) {
                        scanPaths.add(file.getPath());
                    }
                }
            }
        }

        String secStorage = System.getenv("SECONDARY_STORAGE");
        if (secStorage != null) {
            for (String path : secStorage.split(":")) {
                if (!path.isEmpty()) {
                    File file = new File(path);
                    if (file.isDirectory()) {
                        scanPaths.add(file.getPath());
                    }
                }
            }
        }

        return scanPaths;
    }

    private static Set<String> getDefaultIgnorePaths() {
        Set<String> ignorePaths = new HashSet<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ignorePaths.add("/acct");
            ignorePaths.add("/boot");
            ignorePaths.add("/cache");
            ignorePaths.add("/data");
            ignorePaths.add("/dev");
            ignorePaths.add("/factory");
            ignorePaths.add("/firmware");
            ignorePaths.add("/oem");
            ignorePaths.add("/proc");
            ignorePaths.add("/recovery");
            ignorePaths.add("/res");
            ignorePaths.add("/sys");
            ignorePaths.add("/system");
        }
        // These two are added on every version, not only before Lollipop.
        ignorePaths.add("/mnt/shell/emulated");
        ignorePaths.add("/storage/emulated/legacy");

        return ignorePaths;
    }

}
