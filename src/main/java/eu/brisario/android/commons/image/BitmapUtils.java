package eu.brisario.android.commons.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.commons.geom.MathUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for decoding, subsampling, turning and scaling bitmaps.
 */
public class BitmapUtils {

	/**
	 * Decodes scaled bitmap of best possible quality (scaled bitmap might smaller than requested measures)
	 */
	public static Bitmap decodeScaled(FileDescriptor file, int reqWidth, int reqHeight) {
		Bitmap sampleBitmap = decodeSampled(file, reqWidth, reqHeight, false);
		Bitmap result = null;
		if (sampleBitmap != null) {
			result = scaleToFit(sampleBitmap, reqWidth, reqHeight);
			// If scaleToFit returned the same object, it must not be recycled.
			if (sampleBitmap != result) {
				sampleBitmap.recycle();
			}
		}
		return result;
	}

	/**
	 * Decodes scaled bitmap of best possible quality (scaled bitmap might smaller than requested measures)
	 */
	public static Bitmap decodeScaled(DocumentFile file, int reqWidth, int reqHeight) {
		Bitmap sampleBitmap = decodeSampled(file, reqWidth, reqHeight, false);
		Bitmap result = null;
		if (sampleBitmap != null) {
			result = scaleToFit(sampleBitmap, reqWidth, reqHeight);
			if (sampleBitmap != result) {
				sampleBitmap.recycle();
			}
		}
		return result;
	}

	private static Bitmap decodeSampled(DocumentFile file, int reqWidth, int reqHeight, boolean powerOfTwo) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(file.openInputStream());
		} catch (IOException e1) {
			return null;
		}
		boolean mark = false;
		// Mark so that the stream can rewind to the start after the bounds pass. If that pass read
		// past 64 KiB, reset fails and the file is reopened.
		in.mark(65536);
		mark = true;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		// Sampling keeps at least one side at or above the request, so scaleToFit does the final
		// shrink.
		calculateInSampleSize(options, reqWidth, reqHeight, powerOfTwo);
		options.inJustDecodeBounds = false;
		boolean outOfMem = false;
		Bitmap result = null;
		// Every attempt needs the stream back at the start. On OutOfMemoryError the sample size
		// doubles and decoding retries.
		do {
			outOfMem = false;
			if (mark) {
				try {
					in.reset();
				} catch (IOException e) {
					mark = false;
				}
			}
			if (!mark) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
				try {
					in = new BufferedInputStream(file.openInputStream());
				} catch (IOException e) {
					// If reopening fails, the loop ends and null is returned.
					break;
				}
			}
			try {
				result = BitmapFactory.decodeStream(in, null, options);
			} catch (OutOfMemoryError err) {
				outOfMem = true;
				options.inSampleSize *= 2;
			}
		} while (outOfMem);
		try {
			in.close();
		} catch (IOException e) {
			// ignore
		}
		return result;
	}

	/**
	 * Decodes bitmap.
	 * 
	 * @param file
	 *            input
	 * @param reqWidth
	 *            max requested Width
	 * @param reqHeight
	 *            max requested Height
	 * @param powerOfTwo
	 *            scale using powerOfTwo
	 * @return bitmap (scaled if necessary)
	 */
	public static Bitmap decodeSampled(FileDescriptor file, int reqWidth, int reqHeight, boolean powerOfTwo) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(file, null, options);
		calculateInSampleSize(options, reqWidth, reqHeight, powerOfTwo);
		options.inJustDecodeBounds = false;
		boolean outOfMem = false;
		Bitmap result = null;
		do {
			outOfMem = false;
			try {
				result = BitmapFactory.decodeFileDescriptor(file, null, options);
			} catch (OutOfMemoryError err) {
				outOfMem = true;
				options.inSampleSize *= 2;
			}
		} while (outOfMem);
		return result;

	}

	/**
	 * Rotates Bitmap according to orientation.
	 *
	 * @param original
	 *            original bitmap
	 * @param orientation
	 *            1 == 0°, 2 == 0° + flip horizontally, 3 == 180°, 4 == 180° + flip horizontally, 5 == 90° + flip
	 *            horizontally, 6 == 90°, 7 == 270° + flip horizontally, 8 = 270°
	 * @return rotated bitmap
	 */
	public static Bitmap rotateBitmap(Bitmap original, int orientation) {
		Bitmap result = original;
		// Orientations 0, 1 and values outside 2 to 8 return the same instance.
		if (orientation != 0 && orientation != 1) {
			Matrix matrix = new Matrix();
			switch (orientation) {
				case 2: {
					matrix.postTranslate(-original.getWidth(), 0);
					matrix.postScale(-1.0f, 1.0f);
					result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
					break;
				}
				case 3: {
					matrix.setRotate(180);
					matrix.postTranslate(original.getWidth(), original.getHeight());
					result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
					break;
				}
				case 4: {
					matrix.setRotate(180);
					matrix.postTranslate(0.0f, original.getHeight());
					matrix.postScale(-1.0f, 1.0f);
					result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
					break;
				}
				case 5: {
					matrix.setRotate(90);
					matrix.postScale(-1.0f, 1.0f);
					result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
					break;
				}
				case 6: {
					matrix.setRotate(90);
					matrix.postTranslate(original.getHeight(), 0);
					result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
					break;
				}
				case 7: {
					matrix.setRotate(270);
					matrix.postTranslate(-original.getHeight(), original.getWidth());
					matrix.postScale(-1.0f, 1.0f);
					result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
					break;
				}
				case 8: {
					matrix.setRotate(270);
					matrix.postTranslate(0.0f, original.getWidth());
					result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Scale bitmap to fit in frame. Returns null if the scaled width or height would be 0.
	 *
	 * @param original
	 *            original bitmap
	 * @param reqWidth
	 *            requested with
	 * @param reqHeight
	 *            requested height
	 */
	public static Bitmap scaleToFit(Bitmap original, int reqWidth, int reqHeight) {
		Bitmap result = null;
		// Example: 4000x3000 into 1000x1000 gives scale 0.25, so 1000x750. A side truncated to 0
		// yields null.
		double scale = Math.min(reqWidth / (double) original.getWidth(), reqHeight / (double) original.getHeight());
		int width = (int) (original.getWidth() * scale);
		int height = (int) (original.getHeight() * scale);
		if (width != 0 && height != 0) {
			result = Bitmap.createScaledBitmap(original, width, height, true);
		}
		return result;
	}

	public static Bitmap decodeFile(File f) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(f));
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		return bitmap;
	}

	public static void calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean powerOfTwo) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		// Images already within the request are decoded at full size.
		if (height <= reqHeight && width <= reqWidth) {
			options.inSampleSize = 1;
		} else if (powerOfTwo) {
			// Ceiling ratios rounded up to a power of two, so the result fits inside the request.
			// Example: 4000x3000 into 900x900 gives max(5,4)=5, so 8.
			options.inSampleSize = Math.max(((width + reqWidth - 1) / reqWidth), ((height + reqHeight - 1) / reqHeight));
			options.inSampleSize = 1 << MathUtils.ceilLog2(options.inSampleSize);
		} else {
			// Calculate ratios of height and width to requested height and width
			final int widthRatio = width / reqWidth;
			final int heightRatio = height / reqHeight;

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			options.inSampleSize = Math.min(widthRatio, heightRatio);
			if (options.inSampleSize < 1) {
				options.inSampleSize = 1;
			}
		}
	}
}
