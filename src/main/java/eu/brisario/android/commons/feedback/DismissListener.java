/*
 * Lets a hosting activity learn, by fragment tag, that a feedback dialog closed.
 */
package eu.brisario.android.commons.feedback;

public interface DismissListener {
    public void onDismissed(String tag);
}
