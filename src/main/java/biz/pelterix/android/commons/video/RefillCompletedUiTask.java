/*
 * Posted by onBufferEnd(): hides the refill progress bar, restarts playback if onBufferStart()
 * paused it, and refreshes the play/pause icon.
 */
package biz.pelterix.android.commons.video;

import android.util.Log;
import android.view.View;

import biz.pelterix.android.commons.R;

class RefillCompletedUiTask
    implements Runnable
{
    final BufferRefillHandler handler;

    RefillCompletedUiTask(BufferRefillHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run() {
        View view = handler.fragment.getView();
        // Without a view nothing is done here, the restart included.
        if (view != null) {
            View progressBar = view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);

            if (handler.fragment.resumeAfterBuffer) {
                Log.d("VideoPlayerFragment", "mediaPlayer.start()");
                handler.fragment.mediaPlayer.start();
            }

            handler.fragment.updatePlayPauseButton();
        }
    }
}
