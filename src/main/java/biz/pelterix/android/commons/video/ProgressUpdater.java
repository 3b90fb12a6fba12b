/*
 * Background thread that every 500 ms reads the player position, moves the seek bar and posts a
 * ProgressUiUpdater with whole seconds. It loops while its session snapshot equals the fragment's
 * sessionId, so onStop() ends it at the next check; onStart() or onPrepared() start a new one.
 */
package biz.pelterix.android.commons.video;

import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import biz.pelterix.android.commons.R;

class ProgressUpdater
    extends Thread
{
    final VideoPlayerFragment fragment;
    final int sessionSnapshot;

    ProgressUpdater(VideoPlayerFragment fragment)
    {
        this.fragment = fragment;
        sessionSnapshot = fragment.sessionId;
    }

    public void run()
    {
        while (sessionSnapshot == fragment.sessionId) {
            View view = fragment.getView();
            if (view != null) {
                int milliSecs = fragment.mediaPlayer.getCurrentPosition();
                SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
                int seconds = 0;
                // A position of -1 is treated as unknown and shown as 0.
                if (milliSecs == -1)
                    seekBar.setProgress(0);
                else {
                    // The seek bar max is the duration in ms, so progress is in ms too; 65400 ms
                    // gives 65 seconds for the text.
                    seconds = milliSecs / 1000;
                    seekBar.setProgress(milliSecs);
                }
                fragment.getActivity().runOnUiThread(new ProgressUiUpdater(this, seconds));
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.d("VideoPlayerFragment", e.getLocalizedMessage());
                break;
            }
        }
    }
}
