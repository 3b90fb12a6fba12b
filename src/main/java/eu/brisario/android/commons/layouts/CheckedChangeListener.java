/*
 * Callback interface that reports a CheckableFrameLayout's new checked state.
 */
package eu.brisario.android.commons.layouts;

public interface CheckedChangeListener {
    void onCheckedChanged(CheckableFrameLayout buttonView, boolean isChecked);
}
