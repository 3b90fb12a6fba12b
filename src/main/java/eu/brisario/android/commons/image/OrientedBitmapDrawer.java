/*
 * Draws an image from a Uri onto a view's canvas, following its EXIF orientation (1 to 8) plus
 * zoom and pan offsets, and shows an optional preview bitmap until the source size is known. The
 * constructor starts a worker thread that reads the orientation and pixel bounds, stores them via
 * setSourceInfo, then invalidates the view. draw uses either a region decoded at full detail by a
 * ViewRegionDecoder, built lazily on a second thread when the image outgrows the canvas, or the
 * whole-image bitmap from ScaledImage. Size, orientation and the reused matrix and rects are
 * guarded by this object's lock, and cancel stops both decoders.
 */
package eu.brisario.android.commons.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;

import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.FileOps;
import eu.brisario.exif.ExifReader;
import eu.brisario.commons.geom.MathUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class OrientedBitmapDrawer implements BitmapCallback {

	private final View view;
	private final Uri uri;
	/**
	 * Preview drawn by draw while no source size is known, or whenever neither decoder yields a
	 * bitmap.
	 */
	private final Bitmap bitmap;
	/**
	 * 0 fits without enlarging, 2 covers the frame, and any other value fits, possibly enlarging;
	 * see computeFitScale.
	 */
	private final int scaleMode;
	private ScaledImage decoder;
	/**
	 * Set once by draw so the region decoder thread is started at most once per drawer.
	 */
	private boolean started = false;
	/**
	 * Written by the region thread and read by draw and cancel on other threads, hence volatile.
	 */
	private volatile ViewRegionDecoder regionDecoder = null;
	private final Matrix matrix = new Matrix();
	private final Rect srcRect = new Rect();
	private final Paint paint = new Paint();
	private final Rect dstRect = new Rect();
	/**
	 * Stays 0 until the worker thread reports bounds, and while it is 0 the preview bitmap path is
	 * used.
	 */
	private int sourceWidth = 0;
	private int sourceHeight = 0;
	private int orientation = 1;
	/**
	 * Polled by the worker threads between blocking steps and reported to decoders through
	 * isActive.
	 */
	private volatile boolean cancelled = false;

	public OrientedBitmapDrawer(final View view, final Uri uri, Bitmap bitmap, int scaleMode) throws IOException {
		this.view = view;
		this.uri = uri;
		this.bitmap = bitmap;
		this.scaleMode = scaleMode;

		paint.setColor(Color.argb(128, 128, 128, 128));
		paint.setStyle(Paint.Style.FILL);

		if (uri != null) {
			// Passes itself as the callback, so onBitmapReady invalidates the view and isActive
			// reflects cancel.
			decoder = new ScaledImage(view.getContext(), uri, this);
			new Thread("BitmapDrawer") {
				public void run() {
					// detect orientation
					String scheme = uri.getScheme();
					if ("file".equals(scheme) || "content".equals(scheme)) {
						InputStream in = null;
						try {
							in = new BufferedInputStream(view.getContext().getContentResolver()
									.openInputStream(uri));
						} catch (FileNotFoundException e) {
							// A missing file leaves sourceWidth at 0, so draw keeps showing the
							// preview bitmap.
							return;
						}
						if (cancelled) {
							try {
								in.close();
							} catch (IOException e3) {
								// ignore
							}
							return;
						}
						Integer orientationTag = null;
						try {
							orientationTag = ExifReader.readOrientation(in);
							// Out-of-range orientation tags are treated as absent and fall back to
							// 1, i.e. no transform.
							if (orientationTag != null && (orientationTag < 1 || orientationTag > 8)) {
								orientationTag = null;
							}
						} catch (IOException e2) {
							orientationTag = null;
						}
						if (orientationTag == null) {
							orientationTag = 1;
						}
						try {
							in.close();
						} catch (IOException e1) {
							// ignore
						}
						if (cancelled) {
							return;
						}
						// read size
						ParcelFileDescriptor pfd = null;
						try {
							// A fresh descriptor is opened because the EXIF stream was already
							// consumed and closed.
							pfd = view.getContext().getContentResolver().openFileDescriptor(uri, "r");
						} catch (FileNotFoundException e) {
							return;
						}
						if (cancelled) {
							try {
								pfd.close();
							} catch (IOException e) {
								// ignore
							}
							return;
						}
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						// Bounds only: fills outWidth and outHeight without allocating pixels.
						BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
						try {
							pfd.close();
						} catch (IOException e) {
							// ignore
						}
						if (cancelled) {
							return;
						}
						setSourceInfo(options.outWidth, options.outHeight, orientationTag);
						// The view must be measured and drawn again now that the oriented size is
						// known.
						view.postInvalidate();
					} else {
						DocumentFile df = null;
						InputStream in = null;
						try {
							df = FileOps.forUri(view.getContext(), uri);
							in = new BufferedInputStream(df.openInputStream());
						} catch (IOException e) {
							return;
						}
						boolean mark = false;
						// Marks 64 KiB so the same stream can be rewound for the bounds decode
						// after the EXIF read.
						in.mark(65536);
						mark = true;
						Integer orientationTag = null;
						try {
							orientationTag = ExifReader.readOrientation(in);
							if (orientationTag != null && (orientationTag < 1 || orientationTag > 8)) {
								orientationTag = null;
							}
						} catch (IOException e2) {
							orientationTag = null;
						}
						if (orientationTag == null) {
							orientationTag = 1;
						}
						if (cancelled) {
							try {
								in.close();
							} catch (IOException e2) {
								// ignore
							}
							return;
						}
						if (mark) {
							try {
								in.reset();
							} catch (IOException e) {
								mark = false;
							}
						}
						// If the rewind failed, for example because the EXIF read went past the
						// mark, the stream is reopened from the start.
						if (!mark) {
							try {
								in.close();
							} catch (IOException e) {
								// ignore
							}
							try {
								in = new BufferedInputStream(df.openInputStream());
							} catch (IOException e) {
								return;
							}
						}
						if (cancelled) {
							try {
								in.close();
							} catch (IOException e) {
								// ignore
							}
							return;
						}
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(in, null, options);
						try {
							in.close();
						} catch (IOException e) {
							// ignore
						}
						if (cancelled) {
							return;
						}
						setSourceInfo(options.outWidth, options.outHeight, orientationTag);
						view.postInvalidate();
					}
				};
			}.start();
		}
	}

	/**
	 * Returns the width the image takes in the given frame, using the oriented source size, else
	 * the preview bitmap, else wSpec unchanged. For example, a 4000x3000 source with orientation 6
	 * is 3000x4000 oriented, and in a 1000x1000 frame with scale mode 1 the scale is 0.25, giving
	 * 750.
	 */
	synchronized public int measureWidth(int wSpec, int hSpec) {
		int width = wSpec;
		if (sourceWidth > 0 && sourceHeight > 0) {
			double scale = computeFitScale(getOrientedWidth(), getOrientedHeight(), wSpec, hSpec);
			width = (int) (getOrientedWidth() * scale);
		} else if (bitmap != null) {
			double scale = computeFitScale(bitmap.getWidth(), bitmap.getHeight(), wSpec, hSpec);
			width = (int) (bitmap.getWidth() * scale);
		}
		return width;
	}

	/**
	 * Counterpart of measureWidth; the 4000x3000, orientation 6 example gives 1000.
	 */
	synchronized public int measureHeight(int wSpec, int hSpec) {
		int height = hSpec;
		if (sourceWidth > 0 && sourceHeight > 0) {
			double scale = computeFitScale(getOrientedWidth(), getOrientedHeight(), wSpec, hSpec);
			height = (int) (getOrientedHeight() * scale);
		} else if (bitmap != null) {
			double scale = computeFitScale(bitmap.getWidth(), bitmap.getHeight(), wSpec, hSpec);
			height = (int) (bitmap.getHeight() * scale);
		}
		return height;
	}

	/**
	 * Returns a status code: 0 for a whole-image bitmap, 1 for a region bitmap, 2 for a
	 * placeholder rectangle, 3 or 4 when no row or column of the image is visible, 5 for the
	 * preview bitmap, and -1 when nothing was drawn.
	 */
	synchronized public int draw(Canvas canvas, int dx, int dy, double zoom) {
		// This branch is only reachable after the worker thread ran, which requires a Uri, so
		// decoder is non-null here.
		if (sourceWidth > 0 && sourceHeight > 0) {
			double totalScale = zoom * computeFitScale(getOrientedWidth(), getOrientedHeight(), canvas.getWidth(),
					canvas.getHeight());
			int target_w = (int) (getOrientedWidth() * totalScale + 0.5);
			int target_h = (int) (getOrientedHeight() * totalScale + 0.5);

			// calculate draw rect
			dstRect.left = dx < 0 ? -dx : 0;
			if (target_w + dx < canvas.getWidth()) {
				dstRect.right = target_w;
			} else {
				dstRect.right = canvas.getWidth() - dx;
			}
			if (dstRect.width() <= 0) {
				return 4;
			}
			dstRect.top = dy < 0 ? -dy : 0;
			if (target_h + dy < canvas.getHeight()) {
				dstRect.bottom = target_h;
			} else {
				dstRect.bottom = canvas.getHeight() - dy;
			}
			if (dstRect.height() <= 0) {
				return 3;
			}

			int max_w = 0;
			int max_h = 0;
			boolean scaled = false;
			// Orientations 5 to 8 swap axes, so max_w and max_h are taken from the swapped canvas
			// sides and stay in source orientation.
			if (orientation < 5) {
				max_w = Math.min(canvas.getWidth(), canvas.getMaximumBitmapWidth());
				max_h = Math.min(canvas.getHeight(), canvas.getMaximumBitmapHeight());
				scaled = max_w < target_w || max_h < target_h;
			} else {
				max_w = Math.min(canvas.getHeight(), canvas.getMaximumBitmapHeight());
				max_h = Math.min(canvas.getWidth(), canvas.getMaximumBitmapWidth());
				scaled = max_w < target_h || max_h < target_w;
			}
			Bitmap decodedBitmap = null;
			if (scaled && uri != null) {
				if (!started) {
					started = true;
					new Thread("BitmapDrawer") {
						public void run() {
							try {
								regionDecoder = new ViewRegionDecoder(view, uri);
								// A cancel that ran while the decoder was built found nothing to stop.
								if (cancelled)
									regionDecoder.stop();
							} catch (IOException e) {
								regionDecoder = null;
							}
							view.postInvalidate();
						};
					}.start();
				} else if (regionDecoder != null) {
					// calculate source rect
					switch (orientation) {
					case 1:
					case 4:
						srcRect.left = (int) (dstRect.left / totalScale + 0.5);
						srcRect.right = (int) (dstRect.right / totalScale + 0.5);
						break;
					case 2:
					case 3:
						srcRect.left = (int) ((target_w - dstRect.right) / totalScale + 0.5);
						srcRect.right = (int) ((target_w - dstRect.left) / totalScale + 0.5);
						break;
					case 5:
					case 6:
						srcRect.left = (int) (dstRect.top / totalScale + 0.5);
						srcRect.right = (int) (dstRect.bottom / totalScale + 0.5);
						break;
					case 7:
					case 8:
						srcRect.left = (int) ((target_h - dstRect.bottom) / totalScale + 0.5);
						srcRect.right = (int) ((target_h - dstRect.top) / totalScale + 0.5);
						break;
					default:
						break;
					}
					switch (orientation) {
					case 1:
					case 2:
						srcRect.top = (int) (dstRect.top / totalScale + 0.5);
						srcRect.bottom = (int) (dstRect.bottom / totalScale + 0.5);
						break;
					case 3:
					case 4:
						srcRect.top = (int) ((target_h - dstRect.bottom) / totalScale + 0.5);
						srcRect.bottom = (int) ((target_h - dstRect.top) / totalScale + 0.5);
						break;
					case 5:
					case 8:
						srcRect.top = (int) (dstRect.left / totalScale + 0.5);
						srcRect.bottom = (int) (dstRect.right / totalScale + 0.5);
						break;
					case 6:
					case 7:
						srcRect.top = (int) ((target_w - dstRect.right) / totalScale + 0.5);
						srcRect.bottom = (int) ((target_w - dstRect.left) / totalScale + 0.5);
						break;
					default:
						break;
					}
					// draw image
					if (srcRect.width() > 0 && srcRect.height() > 0) {
						// Picks the largest power-of-two reduction that still covers the canvas,
						// then doubles it until the region fits the canvas bitmap limits. For
						// example, a 4000x3000 region on a 1000x800 canvas gives min(4, 3) = 3
						// before rounding.
						int sampleSize = 1;
						if (orientation < 5) {
							sampleSize = Math.min(srcRect.width() / canvas.getWidth(), srcRect.height()
									/ canvas.getHeight());
						} else {
							sampleSize = Math.min(srcRect.height() / canvas.getWidth(), srcRect.width()
									/ canvas.getHeight());
						}
						sampleSize = 1 << MathUtils.floorLog2(sampleSize < 1 ? 1 : sampleSize);
						while (srcRect.width() / sampleSize > canvas.getMaximumBitmapWidth()
								|| srcRect.height() / sampleSize > canvas.getMaximumBitmapHeight()) {
							sampleSize *= 2;
						}
						decodedBitmap = regionDecoder.getRegion(srcRect, sampleSize);
						if (decodedBitmap != null) {
							// The region came out sampleSize times smaller, so the scale is raised
							// to match.
							totalScale *= sampleSize;
						}
					}
				}
			}
			// Falls back to the whole-image bitmap, which draw positions through the full dx and
			// dy offset, so scaled is cleared.
			if (decodedBitmap == null) {
				scaled = false;
				decoder.requestSize(max_w, max_h);
				decodedBitmap = decoder.getBitmap();
				if (decodedBitmap != null) {
					// Corrects for the decoded bitmap's reduction along the source's longer side;
					// a 4000x3000 source decoded to 1000x750 multiplies the scale by 4.
					if (sourceWidth > sourceHeight) {
						totalScale *= sourceWidth * 1.0 / decodedBitmap.getWidth();
					} else {
						totalScale *= sourceHeight * 1.0 / decodedBitmap.getHeight();
					}
				}
			}
			if (decodedBitmap != null) {
				// Each case rotates, translates back into positive coordinates, then scales, with
				// a negative x scale for mirrored orientations. Case 2 maps x to w - x, and case 5
				// is a transpose needing no translation.
				switch (orientation) {
				case 1:
					matrix.setRotate(0);
					matrix.postScale((float) totalScale, (float) totalScale);
					break;
				case 2:
					matrix.setRotate(0);
					matrix.postTranslate(-decodedBitmap.getWidth(), 0);
					matrix.postScale((float) -totalScale, (float) totalScale);
					break;
				case 3:
					matrix.setRotate(180);
					matrix.postTranslate(decodedBitmap.getWidth(), decodedBitmap.getHeight());
					matrix.postScale((float) totalScale, (float) totalScale);
					break;
				case 4:
					matrix.setRotate(180);
					matrix.postTranslate(0, decodedBitmap.getHeight());
					matrix.postScale((float) -totalScale, (float) totalScale);
					break;
				case 5:
					matrix.setRotate(90);
					matrix.postScale((float) -totalScale, (float) totalScale);
					break;
				case 6:
					matrix.setRotate(90);
					matrix.postTranslate(decodedBitmap.getHeight(), 0);
					matrix.postScale((float) totalScale, (float) totalScale);
					break;
				case 7:
					matrix.setRotate(270);
					matrix.postTranslate(-decodedBitmap.getHeight(), decodedBitmap.getWidth());
					matrix.postScale((float) -totalScale, (float) totalScale);
					break;
				case 8:
					matrix.setRotate(270);
					matrix.postTranslate(0, decodedBitmap.getWidth());
					matrix.postScale((float) totalScale, (float) totalScale);
					break;
				}

				// A region bitmap already begins at the visible part, so only positive offsets
				// still apply.
				if (scaled) {
					matrix.postTranslate(dx < 0 ? 0.0f : dx, dy < 0 ? 0.0f : dy);
				} else {
					matrix.postTranslate(dx, dy);
				}
				canvas.drawBitmap(decodedBitmap, matrix, null);

				return scaled ? 1 : 0;
			} else if (bitmap == null) {
				canvas.drawRect(dx, dy, dx + target_w, dy + target_h, paint);
				return 2;
			}
		}
		// Also reached when the oriented path decoded nothing but a preview bitmap exists.
		if (bitmap != null) {
			double scale = zoom * computeFitScale(bitmap.getWidth(), bitmap.getHeight(), canvas.getWidth(),
					canvas.getHeight());
			matrix.setRotate(0);
			matrix.postScale((float) scale, (float) scale);
			matrix.postTranslate(dx, dy);
			canvas.drawBitmap(bitmap, matrix, null);
			return 5;
		}
		return -1;
	}

	@Override
	public void onBitmapReady(int width, int height, Bitmap bitmap) {
		view.postInvalidate();
	}

	@Override
	public boolean isActive() {
		return !cancelled;
	}

	public void cancel() {
		// The flag is set first so worker threads that are still starting see it and stop on their
		// own.
		cancelled = true;
		if (decoder != null) {
			decoder.release();
		}
		if (regionDecoder != null) {
			regionDecoder.stop();
		}
	}

	/**
	 * With a 400x300 image in an 800x800 frame, mode 0 gives min(2, 2.67) capped to 1, mode 2
	 * gives 2.67, and any other mode gives 2.
	 */
	private double computeFitScale(int origWidth, int origHeight, int frameWidth, int frameHeight) {
		double scale = 1;
		switch (scaleMode) {
		case 0:
			scale = Math.min((double) frameWidth / (double) origWidth, (double) frameHeight / (double) origHeight);
			scale = scale > 1 ? 1 : scale;
			break;
		case 2:
			scale = Math.max((double) frameWidth / (double) origWidth, (double) frameHeight / (double) origHeight);
			break;
		default:
			scale = Math.min((double) frameWidth / (double) origWidth, (double) frameHeight / (double) origHeight);
			break;
		}
		return scale;
	}

	/**
	 * Called from the worker thread; the lock makes the three values appear together to measure
	 * and draw.
	 */
	synchronized private void setSourceInfo(int sourceWidth, int sourceHeight, int orientation) {
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		this.orientation = orientation;
	}

	/**
	 * Orientations 5 to 8 turn the image by 90 or 270 degrees, so width and height trade places.
	 */
	synchronized private int getOrientedWidth() {
		return orientation < 5 ? sourceWidth : sourceHeight;
	}

	synchronized private int getOrientedHeight() {
		return orientation < 5 ? sourceHeight : sourceWidth;
	}
}
