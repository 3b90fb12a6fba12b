/*
 * Each public method builds the same latitude,longitude text and gives open two URIs: one for the
 * maps app only, and one for the web. open tries the app intent first and uses the web intent only
 * when no activity matches it.
 */
package eu.brisario.android.commons.location;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a position in the Google Maps app: the map, Street View or navigation to it. Without the
 * app, the same place is opened as a Google Maps web link.
 */
public class MapLinks {

    private static final String MAPS_PACKAGE = "com.google.android.apps.maps";

    public static void viewInGoogleMaps(Context context, double latitude, double longitude) {
        // Double concatenation yields text such as 48.2,16.37; Double.toString always uses a dot
        // as decimal separator, whatever the locale.
        String position = latitude + "," + longitude;
        open(context, "geo:" + position + "?q=" + position,
                "https://www.google.com/maps/search/?api=1&query=" + position);
    }

    public static void startNavigation(Context context, double latitude, double longitude) {
        String position = latitude + "," + longitude;
        open(context, "google.navigation:q=" + position,
                "https://www.google.com/maps/dir/?api=1&destination=" + position);
    }

    public static void viewStreetView(Context context, double latitude, double longitude) {
        String position = latitude + "," + longitude;
        open(context, "google.streetview:cbll=" + position,
                "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + position);
    }

    private static void open(Context context, String appUri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
        // With a package set, only that app can resolve the intent, so its absence throws
        // ActivityNotFoundException instead of offering a chooser.
        intent.setPackage(MAPS_PACKAGE);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The web intent has no package and no catch; if nothing handles it, the exception
            // reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }
}
