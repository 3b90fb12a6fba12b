/*
 * Decodes bitmaps near a requested size on a fixed pool of worker threads and reports each result
 * through a BitmapCallback on the worker thread. load chooses a path by file type: LocalFile and
 * ContentDocumentFile go through a file descriptor and BitmapUtils.decodeScaled, any other
 * DocumentFile through a stream with a bounds pass followed by a sampled decode. Both paths skip
 * work when callback.isActive() is false and report a null bitmap when the file cannot be opened.
 */
package eu.brisario.android.commons.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import eu.brisario.android.commons.files.ContentDocumentFile;
import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.LocalFile;
import eu.brisario.util.concurrent.NamedThreadFactory;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParallelBitmapLoader {

	private ExecutorService executor = null;

	public ParallelBitmapLoader(final int threadNumber) {
		executor = Executors.newFixedThreadPool(threadNumber, new NamedThreadFactory("ParallelBitmapLoader"));
	}

	public void load(DocumentFile file, int width, int height, BitmapCallback callback) {
		// Only these two types use the descriptor path; every other DocumentFile is read as a
		// stream.
		if(file instanceof LocalFile || file instanceof ContentDocumentFile) {
			loadFromDescriptor(file, width, height, callback);
		} else {
			loadFromStream(file, width, height, callback);
		}
	}

	private void loadFromDescriptor(final DocumentFile file, final int width, final int height, final BitmapCallback callback) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// An inactive callback gets no call at all, not even a null result.
				if (callback.isActive()) {
					ParcelFileDescriptor descriptor = null;
					try {
						descriptor = file.openFileDescriptor();
					} catch (IOException e) {
						callback.onBitmapReady(width, height, null);
						return;
					}
					FileDescriptor fd = descriptor.getFileDescriptor();
					Bitmap bitmap = null;
					int sampleSize = 1;
					// Each OutOfMemoryError raises the divisor by one: a 1000x800 request is
					// retried as 500x400, then 333x266, until decodeScaled returns.
					while (true) {
						try {
							bitmap = BitmapUtils.decodeScaled(fd, width / sampleSize, height / sampleSize);
							break;
						} catch (OutOfMemoryError e) {
							sampleSize++;
						}
					}
					try {
						descriptor.close();
					} catch (IOException e) {
						// ignore
					}
					// The requested width and height are reported, not the size of the decoded
					// bitmap.
					callback.onBitmapReady(width, height, bitmap);
				}
			}

		});
	}
	
	private void loadFromStream(final DocumentFile file, final int width, final int height, final BitmapCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (callback.isActive()) {
					BufferedInputStream stream;
					try {
						stream = new BufferedInputStream(file.openInputStream());
					} catch (IOException e) {
						callback.onBitmapReady(width, height, null);
						return;
					}
					// Marks 64 KiB so the stream can be rewound after the bounds-only pass; if
					// that pass reads further, reset fails and the file is reopened below.
					stream.mark(64 * 1024);
					if(callback.isActive()) {
						// still active, load
						BitmapFactory.Options options = new BitmapFactory.Options();
						// This pass fills only outWidth and outHeight in options, which
						// calculateInSampleSize needs before the real decode.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(stream, null, options);
						boolean resetOkay = true;
						try {
							stream.reset();
						} catch (IOException e) {
							resetOkay = false;
						}

						// Reopening from the start replaces the rewind when the mark was lost, and
						// the old stream is closed first.
						if(!resetOkay) {
							try {
								stream.close();
							} catch (IOException e) {
								//ignore
							}
							try {
								stream = new BufferedInputStream(file.openInputStream());
							} catch (IOException e) {
								callback.onBitmapReady(width, height, null);
								return;
							}
						}
						
						// Activity is checked again because the callback may have been released
						// during the bounds pass.
						if(callback.isActive()) {
							// still active, load
							options.inJustDecodeBounds = false;
							BitmapUtils.calculateInSampleSize(options, width, height, false);
							Bitmap rawBitmap = BitmapFactory.decodeStream(stream, null, options);
							Bitmap bitmap = null;
							if(rawBitmap != null) {
								bitmap = BitmapUtils.scaleToFit(rawBitmap, width, height);
								// scaleToFit may return its input unchanged, so only a separate
								// intermediate bitmap is recycled.
								if(rawBitmap != bitmap) {
									rawBitmap.recycle();
								}
							}
							try {
								stream.close();
							} catch (IOException e) {
								// ignore
							}
							// Reports the requested size, not the bitmap's size; the bitmap is
							// null when opening or decoding fails.
							callback.onBitmapReady(width, height, bitmap);
						} else {
							// no longer active, close stream
							try {
								stream.close();
							} catch (IOException e) {
								//ignore
							}	
						}
					} else {
						// not active anymore, close stream
						try {
							stream.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}
		});
	}

}
