/*
 * Runs on the UI thread for each ProgressUpdater tick. It shows the elapsed time and, once the
 * fragment's hide deadline has passed, hides the overlay controls and goes full screen.
 */
package biz.pelterix.android.commons.video;

import android.view.View;
import android.widget.TextView;

import biz.pelterix.android.commons.R;
import eu.brisario.android.commons.util.DisplayUtils;

class ProgressUiUpdater
    implements Runnable
{
    final ProgressUpdater updater;
    final int seconds;

    ProgressUiUpdater(ProgressUpdater updater, int seconds)
    {
        this.updater = updater;
        this.seconds = seconds;
    }

    @Override
    public void run() {
        // A tick queued before onStop() bumped sessionId is dropped, so a stopped session does not
        // touch the view.
        if (updater.sessionSnapshot == updater.fragment.sessionId) {
            View view = updater.fragment.getView();
            if (view != null) {
                TextView currentPositionTextView = (TextView) view.findViewById(R.id.currentPosition);
                // Hours are not wrapped: 3725 seconds shows as 1:02:05.
                currentPositionTextView.setText(String.format("%d:%02d:%02d", seconds / 3600, seconds%3600/60, seconds%60));
                View mediaControls = view.findViewById(R.id.mediaControls);
                // Only a visible overlay is hidden, so full screen and the action bar are switched
                // once, not on every tick.
                if (System.nanoTime() > updater.fragment.controlsHideTime && mediaControls.getVisibility() == View.VISIBLE) {
                    mediaControls.setVisibility(View.GONE);
                    DisplayUtils.setFullscreen(updater.fragment.getActivity().getWindow(), true);
                    updater.fragment.getActivity().getActionBar().hide();
                }
            }
        }
    }
}
