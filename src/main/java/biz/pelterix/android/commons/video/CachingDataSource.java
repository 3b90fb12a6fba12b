/*
 * Serves a media player's random reads from a temp-file cache that a background thread fills from
 * a DocumentFile. The first readAt reads the size and starts the thread. Each readAt queues its
 * position, waits while nothing is cached at it, then reads only the cached run. The thread
 * downloads missing bytes from the last requested position until a window of windowSize bytes or
 * the end of the file is covered, then blocks for the next queued position, reopening or skipping
 * the stream to reach it. Both threads share the RangeSet of cached runs and the RandomAccessFile,
 * which each locks on itself; close stops the thread, which then deletes the temp file.
 */
package biz.pelterix.android.commons.video;

import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;

import biz.pelterix.scan.range.Range;
import biz.pelterix.scan.range.RangeSet;
import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.DropboxDocumentFile;
import eu.brisario.android.commons.files.FileOps;
import eu.brisario.android.commons.files.FtpFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CachingDataSource extends MediaDataSource {
    
    private final Context context;
    private final DocumentFile source;
    /**
     * Number of bytes past a requested position that the thread fills before it waits for a new
     * request; readAt also waits for this many bytes when a position has nothing cached.
     */
    private final int windowSize;
    private final BufferListener listener;

    private long totalSize; // valid, if 'initialized' is true
    private boolean initialized = false;
    /**
     * Byte runs already written to the cache file; the caching thread adds to it and readAt
     * queries it.
     */
    private final RangeSet ranges = new RangeSet();
    private File tempFile;
    /**
     * Created by the caching thread; it also serves as the lock for each seek-and-read and
     * seek-and-write pair, so neither thread's seek can be moved by the other before its transfer.
     */
    private RandomAccessFile cacheAccess;
    /**
     * The only flag that stops the caching thread; it is checked on each loop pass and after each
     * one-second poll.
     */
    private volatile boolean closed =  false;
    /**
     * Set by the caching thread when it cannot open the source or the cache; readAt throws it.
     */
    private volatile IOException failure = null;
    /**
     * Positions from readAt, queued in call order; the caching thread takes them one at a time,
     * and only once the window after its current position needs nothing more.
     */
    private final LinkedBlockingQueue<Long> seekRequests = new LinkedBlockingQueue<Long>();

    /**
     * Resolves the URI through FileOps, which can throw; nothing is read or started until the
     * first readAt.
     */
    public CachingDataSource(Context context, Uri uri, int windowSize, BufferListener listener) throws IOException {
        super();
        this.context = context;
        this.source = FileOps.forUri(context, uri);
        this.windowSize = windowSize;
        this.listener = listener;
    }
    
    public CachingDataSource(Context context, DocumentFile source, int windowSize, BufferListener listener) {
        super();
        this.context = context;
        this.source = source;
        this.windowSize = windowSize;
        this.listener = listener;
    }
    
    @Override
    public long getSize()  {
        return totalSize;
    }

    @Override
    public void close() {
        closed = true;
    }
    
    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Queued before anything else, so every read, the first included, becomes a position the
        // caching thread may later move to.
        seekRequests.add(position);
        // Lazy start: the size is fetched and the thread is launched on the player's first read.
        if(!initialized) {
            totalSize = source.getSize();
            startCaching();
            initialized = true;
        }
        // At or past the end, -1 signals end of stream to the player.
        if(position >= totalSize) return -1;
        
        // Count of bytes readAt may read from the cache starting at position; 0 sends it into the
        // wait below.
        long available = ranges.getAvailableLength(position);

        // Wait up to 3000 × 20 ms = 60 s for a full window, the end of the file, close, or a
        // failure of the caching thread to start, which is thrown then. fill is the window
        // clipped to the bytes left: windowSize 1,000,000 with 300,000 left gives 300,000.
        if(available == 0) { // oops, no data here
            final int fill = (int) Math.min(windowSize, totalSize - position);
            if(listener != null) {
                listener.onBufferStart();
                listener.onBufferUpdate(0, fill);
            }
            int count = 0;
            do {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and reports 0 bytes read.
                    return 0;
                }
                available = ranges.getAvailableLength(position);
                if(listener != null) {
                    listener.onBufferUpdate((int) Math.min(available, fill), fill);
                }
                count++;
            } while (count != 3000 && !closed && failure == null && available < windowSize && position + available < totalSize);
            if(listener != null) {
                // Whatever ended the wait, listeners get a last update of fill out of fill, then
                // onBufferEnd.
                listener.onBufferUpdate(fill, fill);
                listener.onBufferEnd();
            }
        }
        
        // A setup failure of the caching thread reaches the player here as the thrown exception.
        if(failure != null) throw failure;
        synchronized (cacheAccess) {
            cacheAccess.seek(position);
            // The length is clipped to the cached run so no uncached bytes are returned; if the
            // wait ended with nothing cached, available is 0 and 0 bytes are read.
            return cacheAccess.read(buffer, offset, (int) Math.min(size, available));
        }
    }
    
    /**
     * Each setup step that fails stores its IOException in failure and releases what was already
     * opened before the thread returns.
     */
    private void startCaching() {
        new Thread() {
            @Override
            public void run() {
                InputStream in;
                try {
                    in = source.openInputStream(); 
                } catch (IOException e) {
                    failure = e;
                    return;
                }
                try {
                    tempFile = File.createTempFile("vidplayer", "tmp", context.getCacheDir());
                } catch (IOException e) {
                    org.apache.commons.io.IOUtils.closeQuietly(in);
                    failure = e;
                    return;
                }
                try {
                    cacheAccess = new RandomAccessFile(tempFile, "rw");
                } catch (FileNotFoundException e) {
                    org.apache.commons.io.IOUtils.closeQuietly(in);
                    tempFile.delete();
                    failure = e;
                    return;
                }
                // inPosition is the offset of the stream's next byte; requested is where the
                // window is measured from, 0 until a queued position is taken.
                long inPosition = 0;
                long requested = 0;
                while(!closed) {
                    Range calculatedRange = ranges.getMissingRange(requested);
                    // Window full or file complete: with windowSize 1,000,000, requested 0 and the
                    // missing range starting at 1,000,000, 1,000,000 - 0 >= windowSize holds, so
                    // the thread waits for the next queued position instead of reading further.
                    if(calculatedRange.start - requested >= windowSize || calculatedRange.start >= totalSize) {
                        Long request = null;
                        do {
                            try {
                                // Polling in one-second steps lets a close be seen while no
                                // requests arrive; an interrupt is treated as a close.
                                request = seekRequests.poll(1, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                closed = true;
                            }
                        } while(!closed && request == null);
                        if(closed) {
                            break;
                        }
                        requested = request;
                        continue;
                    }
                    final Range range = ranges.getMissingRange(requested);
                    if(range.start - requested < windowSize) {
                        if(inPosition != range.start) {
                            // find new position in file where data is not yet available
                            if(source instanceof FtpFile) {
                                try {
                                    in.close();
                                } catch (IOException e1) {
                                    break;
                                }
                                try {
                                    in = ((FtpFile) source).openRange(range.start);
                                    inPosition = range.start;
                                } catch (IOException e) {
                                    break;
                                }
                            } else if(inPosition < range.start) {
                                // Forward moves skip on the open stream; skip may move fewer
                                // bytes, and the next pass skips again while inPosition still
                                // differs from range.start.
                                long requiredSkip = range.start - inPosition;
                                long actualSkip;
                                try {
                                    actualSkip = in.skip(requiredSkip);
                                    if(actualSkip > 0) {
                                        inPosition += actualSkip;
                                    }
                                } catch (IOException e) {
                                    break;
                                }
                            }
                            else if(inPosition > range.start) {
                                try {
                                    in.close();
                                } catch (IOException e1) {
                                    break;
                                }
                                // Backward moves need a new stream: Dropbox files open at an
                                // offset, other sources restart at 0 and skip.
                                if(source instanceof DropboxDocumentFile) {
                                    try {
                                        in = ((DropboxDocumentFile)source).openStreamAt(range.start);
                                        inPosition = range.start;
                                    } catch (IOException e) {
                                        break;
                                    }
                                }
                                else {
                                    try {
                                        in = source.openInputStream();
                                    } catch (IOException e) {
                                        break;
                                    }
                                    try {
                                        // A short skip leaves inPosition before range.start, so a
                                        // later pass skips forward the rest.
                                        long skipped = in.skip(range.start);
                                        if(skipped < 0) skipped = 0;
                                        inPosition = skipped;
                                    } catch (IOException e) {
                                        break;
                                    }
                                }
                            }
                        }
                        
                        // only read once the stream is at the start of the missing range
                        if(inPosition == range.start) {
                            // At most 8192 bytes per pass and never more than the missing run, so
                            // a write cannot cover bytes already cached.
                            final byte[] buffer = new byte[(int) Math.min(range.length, 8192)];
                            final int read;
                            try {
                                read = in.read(buffer);
                            } catch (IOException e) {
                                break;
                            }

                            if(read > 0) {
                                try {
                                    // Uses the same lock as readAt, so its seek and read cannot
                                    // come between this seek and write.
                                    synchronized (cacheAccess) {
                                        cacheAccess.seek(range.start);
                                        cacheAccess.write(buffer, 0, read);
                                    }
                                } catch (IOException e) {
                                    break;
                                }
                                // Recorded only after the write succeeds, so readAt never sees a
                                // run whose bytes are not yet in the file.
                                ranges.add(range.start, read);
                                inPosition += read;
                            }
                        }
                    }
                }
                
                // Reached on close or when any IOException in the loop breaks out; the stream and
                // cache file are closed and the temp file deleted.
                try {
                    in.close();
                } catch (IOException e) {
                }
                try {
                    cacheAccess.close();
                } catch (IOException e) {
                }
                tempFile.delete();
            }
        }.start();
        
    }

}
