/*
 * Decodes parts of a large image for a view on a background thread of its own. The constructor
 * opens the image over SMB, through Dropbox or through the content resolver, builds a
 * BitmapRegionDecoder and starts the thread. getRegion returns the cached bitmap when it matches
 * the asked region and sample size, and otherwise queues a new request. The thread takes requests
 * from a one-slot queue, decodes each one, stores the result and invalidates the view. It stops
 * after stop() is called or once the view has been garbage-collected, and then frees the bitmap
 * and the decoder.
 */
package eu.brisario.android.commons.image;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import com.dropbox.core.v2.files.FileMetadata;

import eu.brisario.android.commons.storage.DropboxClientCache;
import eu.brisario.android.commons.util.SmbHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ViewRegionDecoder implements Runnable {
	
	private final WeakReference<View> viewRef;
	/**
	 * One slot is enough: getRegion always removes a waiting request before offering, so only the
	 * newest region is ever pending.
	 */
	private final BlockingQueue<RegionRequest> requests = new ArrayBlockingQueue<RegionRequest>(1);
	private final BitmapRegionDecoder decoder;
	private final BitmapFactory.Options options = new BitmapFactory.Options();
	private RegionRequest lastRequest;
	private Bitmap bitmap = null;
	private volatile boolean stopped = false;
	
	ViewRegionDecoder(final View view, Uri uri) throws IOException {
		viewRef = new WeakReference<View>(view);
		if(uri.getScheme().equals("smb")) {
			InputStream stream;
			NtlmPasswordAuthentication auth = SmbHelper.parseSessionFromUri(view.getContext(), uri, SmbHelper.getKey(view.getContext()));
			SmbFile file = new SmbFile(uri.toString(), auth);
			stream = new BufferedInputStream(new SmbFileInputStream(file));
			decoder = BitmapRegionDecoder.newInstance(stream, false);
			try {
				stream.close();
			} catch (IOException e) {
				// ignore
			}
		} else if (uri.getScheme().equals("dbx")) {
			com.dropbox.core.v2.DbxClientV2 client =  DropboxClientCache.getClient(uri.getAuthority());
			com.dropbox.core.DbxDownloader<FileMetadata> download;
			try {
				download = client.files().download(uri.getPath());
			} catch (com.dropbox.core.DbxException e) {
				Log.d("BitmapViewRegionDecoder", e.getLocalizedMessage());
				// On a Dropbox error the constructor returns here, leaving the decoder null and
				// the worker thread unstarted.
				decoder = null;
				return;
			}
			InputStream stream = new BufferedInputStream(download.getInputStream());
			decoder = BitmapRegionDecoder.newInstance(stream, false);
			try {
				stream.close();
			} catch (IOException e) {
				// ignore
			}
			download.close();
		} else {
			ParcelFileDescriptor descriptor = view.getContext().getContentResolver().openFileDescriptor(uri, "r");
			decoder = BitmapRegionDecoder.newInstance(descriptor.getFileDescriptor(), false);
			try {
				descriptor.close();
			} catch (IOException e) {
				// ignore
			}
		}
		new Thread(this, "BitmapViewRegionDecoder").start();
	}
	
	void stop() {
		stopped = true;
	}

	@Override
    	public void run() {
       		// The weak reference lets the loop end once the view has been collected, even if
       		// stop() is never called.
       		while (viewRef.get() != null && !stopped) {
            		RegionRequest request;
            		try {
                		// A timed poll rather than take() lets the loop recheck stopped and the
                		// view reference every 100 ms while idle.
                		request = requests.poll(100, TimeUnit.MILLISECONDS);
            		} catch (InterruptedException e) {
                		break;
            		}
            		if (request == null)
                		continue;
            		
            		if(stopped)
            			break;
            
            		// options is reused between requests, but only this thread touches it.
            		options.inSampleSize = request.sampleSize;
            		Bitmap newBitmap;
            		try {
                		newBitmap = decoder.decodeRegion(request.region, options);
                		if (newBitmap == null)
                    	continue;
            		} catch(IllegalArgumentException e) {
            			//ignore request
                    		continue;
            		} catch(OutOfMemoryError e) {
            			Log.d("BitmapViewRegionDecoder", "Out of memory. " + e.getLocalizedMessage());
                    		continue;
            		}
            		
            		// Checked again after decoding so that a result finished after stop() is never
            		// stored.
            		if(stopped)
            			break;
            		
            		// storeResult is synchronized with getRegion, so a reader never sees a bitmap
            		// paired with a different lastRequest.
            		storeResult(request, newBitmap);

            		final View view = viewRef.get();
            		// postInvalidate is used because this runs off the UI thread.
            		if (view != null)
                		view.postInvalidate();
        	}
        	// Cleanup runs however the loop ended, including after an interrupt.
        	requests.clear();
        	if(bitmap != null) {
        		bitmap.recycle();
        		bitmap = null;
        	}
        	if(decoder != null)
        		decoder.recycle();
    	}
	
	public synchronized Bitmap getRegion(Rect region, int sampleSize) {
        	Bitmap result = null;
        	// lastRequest is non-null whenever bitmap is, because storeResult sets both together;
        	// the check on bitmap guards the dereference.
        	if (bitmap != null && lastRequest.region.equals(region)
                	&& lastRequest.sampleSize == sampleSize) {
            		result = bitmap;
        	} else {
                // Request a region if last request is different from the
                // specified
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                // The consumer only removes from the queue, so clearing the slot here lets offer
                // succeed, replacing any older pending region; the Rect is copied so later changes
                // by the caller do not affect the request.
                requests.poll();
                requests.offer(new RegionRequest(new Rect(region.left, region.top, region.right, region.bottom), sampleSize));
            }
            return result;
        }

        private synchronized void storeResult(RegionRequest request,
						Bitmap newBitmap) {
		lastRequest = request;
		bitmap = newBitmap;
        }

}
