/*
 * Turns buffer refill events into player and UI changes. A refill start pauses playback if it was
 * running and remembers that, and each update stores the progress. The end clears the buffering
 * flag. Each event first writes the fragment's shared fields, then posts a RefillStarted,
 * RefillProgress or RefillCompleted task to the UI thread, and that task reads the fields when it
 * runs.
 */
package biz.pelterix.android.commons.video;

import android.app.Activity;
import android.util.Log;

class BufferRefillHandler
    implements BufferListener
{
    final VideoPlayerFragment fragment;
    // true while a progress update is queued on the UI thread
    boolean progressPending;

    BufferRefillHandler(VideoPlayerFragment fragment)
    {
        this.fragment = fragment;
        progressPending = false;
    }

    @Override
    public void onBufferStart()
    {
        Log.d("VideoPlayerFragment", "onBufferRefillStarted()");
        fragment.buffering = true;
        fragment.bufferMax = 0;
        fragment.bufferProgress = 0;
        if (fragment.mediaPlayer.isPlaying()) {
            // Read by RefillCompletedUiTask, which restarts playback only when this pause was made
            // here.
            fragment.resumeAfterBuffer = true;
            Log.d("VideoPlayerFragment", "mediaPlayer.pause()");
            fragment.mediaPlayer.pause();
        } else
            fragment.resumeAfterBuffer = false;
        // With the fragment detached, e.g. during a rotation, no task is posted; the fields above
        // still change and onViewCreated() restores the progress bar from them.
        Activity activity = fragment.getActivity();
        if (activity != null)
            activity.runOnUiThread(new RefillStartedUiTask(this));
    }

    @Override
    public void onBufferUpdate(int progress, int max)
    {
        Log.d("VideoPlayerFragment", "onBufferRefillStatusUpdate()");
        fragment.bufferMax = max;
        fragment.bufferProgress = progress;
        Activity activity = fragment.getActivity();
        // Coalesces updates: while one task is queued, later calls only overwrite the fields, and
        // that task shows the newest values.
        if (activity != null && !progressPending) {
            progressPending = true;
            activity.runOnUiThread(new RefillProgressUiTask(this));
        }
    }

    @Override
    public void onBufferEnd()
    {
        Log.d("VideoPlayerFragment", "onBufferRefillCompleted()");
        fragment.buffering = false;
        Activity activity = fragment.getActivity();
        if (activity != null)
            activity.runOnUiThread(new RefillCompletedUiTask(this));
    }
}
