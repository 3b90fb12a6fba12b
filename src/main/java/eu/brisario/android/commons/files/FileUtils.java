package eu.brisario.android.commons.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import eu.brisario.android.commons.image.BitmapUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URLConnection;

public class FileUtils {
	/**
	 * Opens the given file with an app that can view it.
	 * 
	 * @param ctx
	 *            the app context
	 * @param source
	 *            the file to be opened
	 */
	public static void openFile(Context ctx, File source) {
		String mimeType = guessMimeType(source);
		if (mimeType == null) {
			mimeType = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(source), mimeType);
		String errorMsg = "No activity found to display the file.";
		// With no matching app the user gets a toast instead of an exception.
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx, errorMsg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Gets the video thumbnail from the media store or creates it.
	 * @param context the context
	 * @param videoFile the video
	 * @param width requested desired width
	 * @param height requested desired height
	 * @return the thumbnail
	 */
	public static Bitmap getVideoThumbnail(Context context, File videoFile, int width, int height){
        Bitmap result = null;
        Cursor cur = null;
        // The query can throw SecurityException without storage permission; that case uses the
        // fallback below.
        try {
        	cur = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA+"=?", new String[]{videoFile.getAbsolutePath()}, null);
        } catch (SecurityException se){
        	// Fall back to creating the thumbnail below
        }
        if (cur != null) {
	        if (cur.moveToFirst()) {
	            int idIndex = cur.getColumnIndex(MediaStore.Video.Media._ID);
	            int id = cur.getInt(idIndex);
	        	result = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
	        }
	        // Closed whether or not a row matched.
	        cur.close();
        }
        if (result == null){
        	// Also reached when the media store has no entry or no thumbnail for the file.
        	result = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        }
        // Null when both sources fail; only a real bitmap is scaled.
        if (result != null){
        	result = BitmapUtils.scaleToFit(result, width, height);
        }
        return result;
	}

	/**
	 * Creates a mime type from the name of a file.
	 * @param pFile the file
	 * @return the mime type
	 */
    private static String guessMimeType(File pFile) {
        String mimeType = null;
        try{
        	// Only the file name decides; content is not read. Null when the type is unknown or
        	// the URL cannot be built.
        	mimeType = URLConnection.guessContentTypeFromName(pFile.toURI().toURL().toExternalForm());
        } catch (MalformedURLException me){
        	
        }
        return mimeType;
    }
}
