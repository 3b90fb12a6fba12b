/*
 * Posted by onBufferUpdate() to show buffer progress; it reads bufferMax and bufferProgress when
 * it runs, so it shows the newest values, not those at posting time.
 */
package biz.pelterix.android.commons.video;

import android.view.View;
import android.widget.ProgressBar;

import biz.pelterix.android.commons.R;

class RefillProgressUiTask
    implements Runnable
{
    final BufferRefillHandler handler;

    RefillProgressUiTask(BufferRefillHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run() {
        View view = handler.fragment.getView();
        if (view != null) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.setMax(handler.fragment.bufferMax);
            progressBar.setProgress(handler.fragment.bufferProgress);
            // Lets onBufferUpdate() post the next task.
            handler.progressPending = false;
        }
    }
}
