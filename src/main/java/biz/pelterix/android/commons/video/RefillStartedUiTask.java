/*
 * Posted by onBufferStart(): resets the progress bar to zero, shows it and refreshes the
 * play/pause icon to match the player after onBufferStart().
 */
package biz.pelterix.android.commons.video;

import android.view.View;
import android.widget.ProgressBar;

import biz.pelterix.android.commons.R;

class RefillStartedUiTask
    implements Runnable
{
    final BufferRefillHandler handler;

    RefillStartedUiTask(BufferRefillHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run() {
        View view = handler.fragment.getView();
        if (view != null) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.setProgress(0);
            progressBar.setVisibility(ProgressBar.VISIBLE);

            handler.fragment.updatePlayPauseButton();
        }
    }
}
