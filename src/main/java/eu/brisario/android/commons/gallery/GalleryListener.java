/*
 * Callbacks a GalleryView fires on index changes and single taps.
 */
package eu.brisario.android.commons.gallery;

public interface GalleryListener {
    void onIndexChanged(int oldIndex, int newIndex);
    void onTap();
}
