/*
 * Loads previews for objects in two stages on background threads. enqueue() puts a request on a
 * pending deque. One dispatcher thread takes the newest request and passes any stored preview file
 * straight to the listener. It then reads the object's record and files the request under a queue
 * chosen by the prefix of its data URI. A worker for each scheme generates a fresh preview and
 * calls the same listener again, so a listener can receive two bitmaps for one object. All threads
 * share the volatile stopped flag and poll with a one-second timeout.
 */
package biz.pelterix.android.commons.preview;

import android.graphics.Bitmap;
import android.util.Log;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.data.store.ChangeListener;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A dispatcher thread sends the cached preview first, then routes each request by the scheme of
 * its stored data URI to a per-scheme queue. Each scheme has its own worker, so a slow backend
 * does not hold up the others.
 */
class ObjectPreviewLoader {

    private final BlockingDeque<PreviewRequest> pendingQueue = new LinkedBlockingDeque<PreviewRequest>();
    private final BlockingDeque<PreviewRequest> fileQueue = new LinkedBlockingDeque<PreviewRequest>();
    private final BlockingDeque<PreviewRequest> contentQueue = new LinkedBlockingDeque<PreviewRequest>();
    private final BlockingDeque<PreviewRequest> ftpQueue = new LinkedBlockingDeque<PreviewRequest>();
    private final BlockingDeque<PreviewRequest> smbQueue = new LinkedBlockingDeque<PreviewRequest>();
    private final BlockingDeque<PreviewRequest> dropboxQueue = new LinkedBlockingDeque<PreviewRequest>();
    private final BlockingDeque<PreviewRequest> gdriveQueue = new LinkedBlockingDeque<PreviewRequest>();
    private final BlockingDeque<PreviewRequest> onedriveQueue = new LinkedBlockingDeque<PreviewRequest>();
    private volatile boolean stopped = false;

    private final ObjectStore source;

    ObjectPreviewLoader(ObjectStore source) {
        this.source = source;
    }

    void enqueue(ObjectRef ref, ChangeListener listener) {
        this.pendingQueue.add(new PreviewRequest(ref, listener));
    }


    void start() {
        new Thread("ObjectPreviewLoader") {
            @Override
            public void run() {
                while (!stopped) {
                    PreviewRequest request;
                    try {
                        // pollLast takes the most recently added request, so the latest requests
                        // are served first.
                        request = pendingQueue.pollLast(1L, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Log.d("ObjectPreviewLoader", "Loader shuts down due to interrupt.", e);
                        return;
                    }
                    if (request != null) {
                        Bitmap bitmap = source.readPreviewFile(request.ref);
                        if (bitmap != null) {
                            request.listener.onChanged(request.ref, bitmap);
                        }
                        // retrieve object info
                        RecordCursor cursor = source.queryByKey(request.ref);
                        // With no record, only the stored preview, if any, is delivered and
                        // nothing is generated.
                        if (cursor.moveToFirst()) {
                            byte[] data = cursor.getData();
                            if (data != null) {
                                // The data bytes are decoded with the platform default charset and
                                // matched by prefix.
                                String dataUri = new String(data);
                                // Prefixes are tested in this order; a URI matching none of them
                                // is dropped and no preview is generated for it.
                                if (dataUri.startsWith("file")) {
                                    fileQueue.add(request);
                                } else if (dataUri.startsWith("content")) {
                                    contentQueue.add(request);
                                } else if (dataUri.startsWith("ftp")) {
                                    ftpQueue.add(request);
                                } else if (dataUri.startsWith("gdrive")) {
                                    gdriveQueue.add(request);
                                } else if (dataUri.startsWith("smb")) {
                                    smbQueue.add(request);
                                } else if (dataUri.startsWith("dbx")) {
                                    dropboxQueue.add(request);
                                } else if (dataUri.startsWith("onedrv")) {
                                    onedriveQueue.add(request);
                                }
                            }
                        }
                        // Closed for each request, whether or not a record was found.
                        cursor.close();
                    }
                }
            }
        }.start();
        // The queues exist from construction, so requests routed before a worker starts simply
        // wait in its queue.
        startSchemeWorker("file", fileQueue);
        startSchemeWorker("content", contentQueue);
        startSchemeWorker("ftp", ftpQueue);
        startSchemeWorker("smb", smbQueue);
        startSchemeWorker("dbx", dropboxQueue);
        startSchemeWorker("gdrive", gdriveQueue);
        startSchemeWorker("onedrv", onedriveQueue);
    }

    void stop() {
        // Threads notice this after their current poll times out or their current preview
        // finishes, up to about one second later; requests still queued are left unprocessed.
        stopped = true;
    }

    private void startSchemeWorker(String scheme, final BlockingDeque<PreviewRequest> queue) {
        new Thread("ObjectPreviewLoader " + scheme) {
            @Override
            public void run() {
                while (!stopped) {
                    PreviewRequest request;
                    try {
                        // This worker also takes the newest request first from its scheme's queue.
                        request = queue.pollLast(1L, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Log.d("ObjectPreviewLoader", "Loader shuts down due to interrupt.", e);
                        return;
                    }
                    if (request != null) {
                        // A null bitmap means there is nothing to report; the listener is called
                        // only when a preview was generated.
                        Bitmap bitmap = source.generatePreview(request.ref);
                        if (bitmap != null) {
                            request.listener.onChanged(request.ref, bitmap);
                        }
                    }
                }
            }
        }.start();
    }

}
