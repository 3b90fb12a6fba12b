/*
 * Plays a video in a SurfaceView with overlay controls that hide themselves a few seconds after
 * the last touch. The fragment is retained, so the MediaPlayer and all fields outlive rotations,
 * and each new view is rebuilt from them in onViewCreated(). The first surfaceCreated() creates
 * the player and calls setDataSource(), which ends in prepareAsync(); onPrepared() then wires the
 * controls and starts playback and a ProgressUpdater thread. onStop() pauses and bumps sessionId
 * to end that thread; onStart() restarts the updates and surfaceCreated() restarts playback.
 * Buffer and copy progress arrive from other threads through the volatile fields and posted UI
 * tasks.
 */
package biz.pelterix.android.commons.video;

import android.app.Activity;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import biz.pelterix.android.commons.R;
import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.util.DisplayUtils;

import java.io.File;
import java.io.IOException;

public class VideoPlayerFragment
    extends Fragment
    implements OnBufferingUpdateListener,
        OnCompletionListener,
        OnErrorListener,
        OnInfoListener,
        OnPreparedListener,
        OnSeekCompleteListener,
        OnVideoSizeChangedListener
{
    /**
     * Null until the first surfaceCreated(); from then on it is kept for the fragment's life and
     * given each new surface.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Read in onCreate(), which a retained fragment runs only once.
     */
    private DocumentFile dataSource;
    /**
     * Set by onStop() when it paused a playing player, or by onPrepared() when prepared while
     * stopped; surfaceCreated() starts playback when it is set.
     */
    private boolean resumeOnStart = false;
    /**
     * Set by onPrepared() and never cleared; a true value implies mediaPlayer is not null, and it
     * gates the player calls in onViewCreated(), surfaceCreated(), onStart(), onStop() and
     * onDestroy().
     */
    private boolean prepared = false;
    /**
     * Keeps a second ProgressUpdater from starting; cleared in onStop() together with the
     * sessionId bump that ends the running one.
     */
    private boolean updateThreadRunning = false;
    /**
     * Between onStart() and onStop(). A player prepared while stopped starts only on return.
     */
    private boolean started = false;
    /**
     * Set in onDestroy(); a copy still running then stops.
     */
    private volatile boolean destroyed = false;
    /**
     * Written by the copy thread and deleted in onDestroy().
     */
    private volatile File tempFile = null;

    // incremented in onStop() to end the running progress update thread
    volatile int sessionId = 0;
    /**
     * Set by BufferRefillHandler; together with downloading it decides in onViewCreated() whether
     * the progress bar shows.
     */
    volatile boolean buffering = false;
    /**
     * True for the whole-file copy from its start until it finishes or fails.
     */
    private volatile boolean downloading = false;
    /**
     * Whether a refill start paused a playing player, so the refill end should start it again.
     */
    boolean resumeAfterBuffer;
    /**
     * During a whole-file copy both counts are in KiB.
     */
    volatile int bufferMax;
    volatile int bufferProgress;
    /**
     * nanoTime deadline after which the overlay controls are hidden. showMediaControls() moves it
     * forward.
     */
    long controlsHideTime;

    /**
     * Called once when the Fragment is created. Here you can set up objects that need to be retained when
     * the Fragment is moved to the back stack, i.e. when the screen is turned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("VideoPlayerFragment", "onCreate()");
        super.onCreate(savedInstanceState);
        // The retained instance keeps the player and these fields across configuration changes, so
        // onCreate() and onDestroy() do not run for a rotation.
        setRetainInstance(true);
        // Only a VideoPlayerActivity can host this fragment; any other activity fails the cast.
        dataSource = ((VideoPlayerActivity) getActivity()).getDataSource();
        // A deadline of now counts as passed, so controls restored before any showMediaControls()
        // call stay hidden.
        controlsHideTime = System.nanoTime();
    }

    /**
     * Set the Fragment's View here. You can retrieve Views here, but it is better to modify UI content
     * in onViewCreated() because that might be called several times. The layout has to be inflated,
     * and a reference to the created View has to be returned. The inflate-method of the LayoutInflater
     * has a boolean parameter called 'attachToRoot'. It has to be set to 'false' because the Fragment's
     * View will be attached to the Activity's View automatically.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        Log.d("VideoPlayerFragment", "onCreateView()");
        return inflater.inflate(R.layout.fragment_video_player, parent, false);
    }

    /**
     * Called once the View was created. The inflated View is passed as an argument. As onViewCreated()
     * might get called several times, the UI state is restored here from the retained fields.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d("VideoPlayerFragment", "onViewCreated()");
        View mediaControls = view.findViewById(R.id.mediaControls);
        // Before onPrepared() the controls stay hidden, since their setup reads the duration from
        // a prepared player.
        if (!prepared)
            mediaControls.setVisibility(View.GONE);
        else {
            // After a rotation the new view keeps the old deadline: controls shown with 4000 ms
            // one second before the rotation reappear with three seconds left.
            if (System.nanoTime() > controlsHideTime) {
                // Hiding also enters full screen and hides the action bar; showing reverses both,
                // as showMediaControls() does.
                if (mediaControls.getVisibility() == View.VISIBLE) {
                    mediaControls.setVisibility(View.GONE);
                    DisplayUtils.setFullscreen(getActivity().getWindow(), true);
                    getActivity().getActionBar().hide();
                }
            } else {
                if (mediaControls.getVisibility() == View.GONE) {
                    mediaControls.setVisibility(View.VISIBLE);
                    DisplayUtils.clearFullscreen(getActivity().getWindow());
                    getActivity().getActionBar().show();
                }
            }
            // The new view has new widgets, so listeners, the seek bar range and the size listener
            // are set again.
            initMediaControls();
            adjustVideoSize();
        }
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Restores a refill or copy that was still running when the view was rebuilt.
        if (!buffering && !downloading)
            progressBar.setVisibility(ProgressBar.GONE);
        else {
            progressBar.setMax(bufferMax);
            progressBar.setProgress(bufferProgress);
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        SurfaceView surfView = (SurfaceView) view.findViewById(R.id.surfView);
        SurfaceHolder surfaceHolder = surfView.getHolder();
        // Surface callbacks are added to each new view, and each such view brings its own surface.
        surfaceHolder.addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                Log.d("VideoPlayerFragment", "surfaceCreated()");
                // Only the first surface creates a player; later surfaces reuse the retained one.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDisplay(holder);
                    // Every onSuccess() call happens on the UI thread; the listeners are set
                    // before prepareAsync() so all are in place when preparation ends through
                    // onPrepared() or onError().
                    setDataSource(new LoadCallback() {
                        @Override
                        public void onSuccess() {
                            mediaPlayer.setOnBufferingUpdateListener(VideoPlayerFragment.this);
                            mediaPlayer.setOnCompletionListener(VideoPlayerFragment.this);
                            mediaPlayer.setOnInfoListener(VideoPlayerFragment.this);
                            mediaPlayer.setOnErrorListener(VideoPlayerFragment.this);
                            mediaPlayer.setOnVideoSizeChangedListener(VideoPlayerFragment.this);
                            mediaPlayer.setOnSeekCompleteListener(VideoPlayerFragment.this);
                            mediaPlayer.setOnPreparedListener(VideoPlayerFragment.this);
                            mediaPlayer.prepareAsync();
                        }

                        @Override
                        public void onError(final IOException e) {
                            // onError() can be called from the copy thread, so the toast is posted
                            // to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                } else {
                    // The existing player gets the new surface; a prepared one seeks to its
                    // current position, and restarts if onStop() or onPrepared() set
                    // resumeOnStart.
                    mediaPlayer.setDisplay(holder);
                    if (prepared) {
                        Log.d("VideoPlayerFragment", "mediaPlayer.seekTo()");
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        if (resumeOnStart) {
                            Log.d("VideoPlayerFragment", "mediaPlayer.start()");
                            mediaPlayer.start();
                            updatePlayPauseButton();
                        }
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                Log.d("VideoPlayerFragment", "surfaceChanged()");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                Log.d("VideoPlayerFragment", "surfaceDestroyed()");
            }
        });
    }

    /**
     * Called when the Fragment becomes visible.
     */
    @Override
    public void onStart()
    {
        Log.d("VideoPlayerFragment", "onStart()");
        super.onStart();
        started = true;
        // onStop() ended the earlier thread, so a prepared player needs a new one; before
        // preparation onPrepared() starts it.
        if (prepared && !updateThreadRunning) {
            startProgressUpdates();
            updateThreadRunning = true;
        }
    }

    /**
     * Called when the Fragment becomes invisible. Here you can interrupt or pause certain actions
     * or extensive tasks. They might be resumed in onStart().
     */
    @Override
    public void onStop()
    {
        Log.d("VideoPlayerFragment", "onStop()");
        super.onStop();
        started = false;
        // Ends the ProgressUpdater loop and turns its queued UI ticks into no-ops.
        sessionId++;
        updateThreadRunning = false;
        // prepared also ensures mediaPlayer exists here.
        if (prepared && mediaPlayer.isPlaying()) {
            Log.d("VideoPlayerFragment", "mediaPlayer.pause()");
            mediaPlayer.pause();
            resumeOnStart = true;
        } else
            resumeOnStart = false;
    }

    /**
     * Called when the Fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        Log.d("VideoPlayerFragment", "onDestroy()");
        super.onDestroy();
        // The copy thread reads this through onCopyProgress().
        destroyed = true;
        if (mediaPlayer != null) {
            // stop() is called only on a prepared player; release() on any created one.
            if (prepared) {
                Log.d("VideoPlayerFragment", "mediaPlayer.stop()");
                mediaPlayer.stop();
            }
            Log.d("VideoPlayerFragment", "mediaPlayer.release()");
            mediaPlayer.release();
        }
        if (tempFile != null)
            tempFile.delete();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        Log.d("VideoPlayerFragment", "onPrepared()");
        prepared = true;
        initMediaControls();
        adjustVideoSize();
        // Prepared while stopped: surfaceCreated() starts playback and onStart() the updates on
        // return.
        if (!started) {
            resumeOnStart = true;
            return;
        }
        Log.d("VideoPlayerFragment", "mediaPlayer.start()");
        mp.start();
        updatePlayPauseButton();
        // Playback starts with the controls shown for four seconds.
        showMediaControls(4000);
        if (!updateThreadRunning) {
            startProgressUpdates();
            updateThreadRunning = true;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d("VideoPlayerFragment", "onBufferingUpdate()");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("VideoPlayerFragment", "onCompletion()");
        // The icon is refreshed for the ended playback, and the controls show for four seconds.
        updatePlayPauseButton();
        showMediaControls(4000);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.d("VideoPlayerFragment", "onVideoSizeChanged()");
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d("VideoPlayerFragment", "onInfo(), what=" + what);
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("VideoPlayerFragment", "onError(), what=" + what);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion().
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d("VideoPlayerFragment", "onSeekComplete()");
    }

    /**
     * Needs a view; shows the pause icon while the player plays and the play icon otherwise.
     */
    final void updatePlayPauseButton()
    {
        Log.d("VideoPlayerFragment", "setPlayPauseButtonImage()");
        ImageView playPause = (ImageView) getView().findViewById(R.id.play);
        if (mediaPlayer.isPlaying())
            playPause.setImageResource(R.drawable.pause_over_video);
        else
            playPause.setImageResource(R.drawable.play_over_video);
    }

    /**
     * Shows the overlay, leaving full screen, and moves the hide deadline; ProgressUiUpdater hides
     * the overlay once the deadline passes.
     */
    private void showMediaControls(long millisecs)
    {
        Log.d("VideoPlayerFragment", "showMediaControls()");
        View mediaControls = getView().findViewById(R.id.mediaControls);
        if (mediaControls.getVisibility() == View.GONE) {
            mediaControls.setVisibility(View.VISIBLE);
            DisplayUtils.clearFullscreen(getActivity().getWindow());
            getActivity().getActionBar().show();
        }
        // Converts ms to ns in long arithmetic, since millisecs is long: 4000 becomes
        // 4,000,000,000 ns, beyond the int range.
        controlsHideTime = System.nanoTime() + 1000000 * millisecs;
    }

    private void setDataSource(final LoadCallback callback)
    {
        Log.d("VideoPlayerFragment", "setMediaPlayerDataSource()");
        // The scheme comparison ignores case; these five schemes are handed to MediaPlayer as a
        // URI.
        String scheme = dataSource.getUri().getScheme();
        if (scheme.equalsIgnoreCase("content") || scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("http")
                || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("rtsp")) {
            try {
                mediaPlayer.setDataSource(getActivity(), dataSource.getUri());
            } catch (IOException e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess();
        } else {
            // From API 23 MediaPlayer accepts a MediaDataSource; below that, or when the activity
            // asks for it, the whole file is first copied to the cache.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !((VideoPlayerActivity) getActivity()).isCopyWholeFileFirst()) {
                CachingDataSource cachingDataSource = new CachingDataSource(getActivity(), dataSource, 4*1024*1024, new BufferRefillHandler(VideoPlayerFragment.this));
                // The source is given a BufferRefillHandler for this fragment to report refill
                // events.
                mediaPlayer.setDataSource(cachingDataSource);
                callback.onSuccess();
            } else {
                // Copy path: the work runs on a new thread and reports progress through the buffer
                // fields shared with onViewCreated().
                getView().findViewById(R.id.progressBar).setVisibility(ProgressBar.VISIBLE);
                downloading = true;
                bufferMax = 0;
                bufferProgress = 0;
                new Thread() {
                    public void run() {
                        final File file;
                        try {
                            // Remembered in tempFile so that onDestroy() deletes it.
                            file = File.createTempFile("vidplayer", "tmp", getActivity().getCacheDir());
                            tempFile = file;
                        } catch (IOException e) {
                            // A failure clears downloading so that a view rebuilt later hides the
                            // bar; onError() then toasts from the UI thread.
                            downloading = false;
                            callback.onError(e);
                            return;
                        }
                        try {
                            FileCopier.copy(dataSource, file, new CopyCallback() {
                                @Override
                                public void onCopyStart(long fileSize) {
                                    // KiB keep the count within int: a 10 MiB file gives a max of
                                    // 10240.
                                    bufferMax = (int) (fileSize / 1024);
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                View view = getView();
                                                if (view != null) {
                                                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                                                    progressBar.setMax(bufferMax);
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public boolean onCopyProgress(long bytesReadSoFar) {
                                    // Uses the same unit as bufferMax, so the bar fills as the
                                    // copy proceeds.
                                    bufferProgress = (int) (bytesReadSoFar / 1024);
                                    Activity activity = getActivity();
                                    // While the retained fragment is detached, e.g. during a
                                    // rotation, no UI update is posted and the copy goes on; once
                                    // it is destroyed, false is reported to FileCopier.
                                    if (activity == null)
                                        return !destroyed;
                                    // A UI update is posted for every progress call, and each one
                                    // reads bufferProgress when it runs.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            View view = getView();
                                            if (view != null) {
                                                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                                                progressBar.setProgress(bufferProgress);
                                            }
                                        }
                                    });
                                    return true;
                                }

                                @Override
                                public void onCopyFinish(boolean canceled) {
                                    // Cleared whether or not the copy was canceled.
                                    downloading = false;
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                View view = getView();
                                                if (view != null) {
                                                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                                                    progressBar.setVisibility(ProgressBar.GONE);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (IOException e) {
                            downloading = false;
                            callback.onError(e);
                            return;
                        }
                        // The source is set on the UI thread. The main looper still reaches the
                        // retained fragment when a rotation has it detached for the moment; once
                        // it is gone for good, the player is released and nothing is set.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null)
                                    return;
                                try {
                                    mediaPlayer.setDataSource(file.getPath());
                                } catch (IOException e) {
                                    callback.onError(e);
                                    return;
                                }
                                // Success here leads to prepareAsync() on the UI thread, through
                                // the callback set in surfaceCreated().
                                callback.onSuccess();
                            }
                        });
                    }
                }.start();
            }
        }
    }

    private void initMediaControls()
    {
        Log.d("VideoPlayerFragment", "initMediaControls()");
        // Needs a view and a prepared player; runs from onPrepared() and from each onViewCreated()
        // after preparation, setting the listeners of the current view.
        updatePlayPauseButton();

        // set play / pause button listener
        ImageView playPause = (ImageView) getView().findViewById(R.id.play);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    Log.d("VideoPlayerFragment", "mediaPlayer.pause()");
                    mediaPlayer.pause();
                } else {
                    Log.d("VideoPlayerFragment", "mediaPlayer.start()");
                    mediaPlayer.start();
                }
                updatePlayPauseButton();
                showMediaControls(4000);
            }
        });

        // set fast-forward button listener
        View forward = getView().findViewById(R.id.forward);
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediaControls(4000);
                int duration = mediaPlayer.getDuration();
                int position = mediaPlayer.getCurrentPosition();
                // Jumps a tenth of the duration, clamped to the end: at 550000 of 600000 ms it
                // seeks to 600000, not 610000.
                int newPosition = position + duration / 10;
                if (newPosition > duration)
                    newPosition = duration;
                Log.d("VideoPlayerFragment", "mediaPlayer.seekTo()");
                mediaPlayer.seekTo(newPosition);
            }
        });

        // set rewind button listener
        View rewind = getView().findViewById(R.id.rewind);
        rewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediaControls(4000);
                int duration = mediaPlayer.getDuration();
                int position = mediaPlayer.getCurrentPosition();
                // Takes the same step backwards, clamped at 0: at 30000 of 600000 ms it seeks to
                // 0.
                int newPosition = position - duration / 10;
                if (newPosition < 0)
                    newPosition = 0;
                Log.d("VideoPlayerFragment", "mediaPlayer.seekTo()");
                mediaPlayer.seekTo(newPosition);
            }
        });

        // set listener for seek bar

        int duration = mediaPlayer.getDuration();
        // Read once here; ProgressUpdater keeps the seek bar current afterwards.
        int current = mediaPlayer.getCurrentPosition();
        SeekBar seekBar = (SeekBar) getView().findViewById(R.id.seekBar);
        // The range is in ms, the unit ProgressUpdater uses for progress.
        seekBar.setMax(duration);
        seekBar.setProgress(current);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing to do
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the setProgress() calls from ProgressUpdater arrive with
                // fromUser false.
                if (fromUser) {
                    showMediaControls(4000);
                    Log.d("VideoPlayerFragment", "mediaPlayer.seekTo()");
                    mediaPlayer.seekTo(progress);
                }
            }
        });

        // initialize progress textViews

        int currentSecs = (current == -1) ? 0 : current / 1000;
        TextView currentPositionTextView = (TextView) getView().findViewById(R.id.currentPosition);
        currentPositionTextView.setText(String.format("%d:%02d:%02d", currentSecs / 3600, currentSecs % 3600 / 60, currentSecs % 60));

        int declaredSecs = (duration == -1) ? 0 : duration / 1000;
        TextView durationTextView = (TextView) getView().findViewById(R.id.duration);
        durationTextView.setText(String.format("%d:%02d:%02d", declaredSecs / 3600, declaredSecs % 3600 / 60, declaredSecs % 60));

        // set displaying and hiding media controls

        SurfaceView surfaceView = (SurfaceView) getView().findViewById(R.id.surfView);
        // Any touch on the video or on the layout around it extends the controls by four seconds.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showMediaControls(4000);
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });

        ViewGroup layout = (ViewGroup) getView().findViewById(R.id.layout);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showMediaControls(4000);
                return false;
            }
        });
    }

    /**
     * Scales the surface to fit the layout while keeping the video's aspect ratio: a 1280x720
     * video in a 1080x1920 layout gets factor min(0.84375, 2.67) = 0.84375 and a size of 1080x607.
     */
    private void adjustVideoSize()
    {
        Log.d("VideoPlayerFragment", "adjustSizeOfSurfaceView()");
        final ViewGroup layout = (ViewGroup) getView().findViewById(R.id.layout);
        ViewTreeObserver viewTreeObserver = layout.getViewTreeObserver();
        // The listener runs on each global layout of this layout view, so later size changes refit
        // the video.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Read on each pass, so the current video size is used every time.
                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();
                int availableWidth = layout.getWidth();
                int availableHeight = layout.getHeight();
                SurfaceView surfaceView = (SurfaceView) getView().findViewById(R.id.surfView);
                ViewGroup.LayoutParams videoViewLayoutParams = surfaceView.getLayoutParams();
                double factor = Math.min(availableWidth / (double) videoWidth, availableHeight / (double) videoHeight);
                // Set only on a change: setLayoutParams lays out again, which calls this again.
                if (videoViewLayoutParams.width != (int) (videoWidth * factor) || videoViewLayoutParams.height != (int) (videoHeight * factor)) {
                    videoViewLayoutParams.width = (int) (videoWidth * factor);
                    videoViewLayoutParams.height = (int) (videoHeight * factor);
                    surfaceView.setLayoutParams(videoViewLayoutParams);
                }
            }
        });
    }

    private void startProgressUpdates()
    {
        // Each call starts a new thread; callers guard it with updateThreadRunning.
        Log.d("VideoPlayerFragment", "startMediaControlUpdateThread()");
        (new ProgressUpdater(this)).start();
    }
}
