package eu.brisario.android.commons.location;

import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {

    /**
     * Scans every provider, including disabled ones, and returns null when none has a last known
     * fix.
     */
    public static Location getBestLastKnownLocation(LocationManager locationManager,
            long maxAge, float desiredAccuracy) {
        Location bestLocation = null;
        for (String provider : locationManager.getProviders(false)) {
            Location candidate = locationManager.getLastKnownLocation(provider);
            if (isBetterLocation(candidate, bestLocation, maxAge, desiredAccuracy)) {
                bestLocation = candidate;
            }
        }
        return bestLocation;
    }

    public static boolean isBetterLocation(Location location, Location currentBestLocation,
            long maxAge, float desiredAccuracy) {
        if (location == null) {
            return false;
        }

        // A new location is always better than no location
        if (currentBestLocation == null) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Age decides first: a fix more than maxAge milliseconds newer always wins, and one more
        // than maxAge older always loses, whatever its accuracy.
        boolean isSignificantlyNewer = timeDelta > maxAge;
        boolean isSignificantlyOlder = timeDelta < -maxAge;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        boolean isNewer = timeDelta > 0;

        // Check whether the new location fix is more or less accurate
        float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
        boolean isMoreAccurate = accuracyDelta < 0;
        // desiredAccuracy is how much larger an accuracy radius a newer fix from the same provider
        // may have and still win.
        boolean isSignificantlyLessAccurate = accuracyDelta > desiredAccuracy;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (accuracyDelta == 0.0f && isNewer) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Two null providers count as the same provider.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
