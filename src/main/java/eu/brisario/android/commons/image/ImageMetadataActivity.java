/*
 * Shows an image's file details and embedded metadata as a list of name/value rows, for the Uri
 * passed in the "uri" intent extra. onCreate first adds a "File" header with URI and path rows,
 * then starts a worker thread that opens the file through FileOps, reads its size, modification
 * time and metadata with the metadata-extractor library, and posts the results to the UI thread.
 * addDirectory and addTag both append inflated rows to the same container, so rows appear in the
 * order they are added. An IOException or processing failure on the worker ends it with no
 * message, leaving only the initial rows.
 */
package eu.brisario.android.commons.image;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import eu.brisario.android.commons.AppResources;
import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.FileOps;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageMetadataActivity extends Activity {
	
	protected Uri uri;
	private LayoutInflater inflater;
	private LinearLayout container;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() is dereferenced directly, so starting the activity without extras throws
		// here.
		uri = getIntent().getExtras().getParcelable("uri");
		setContentView(AppResources.LayoutResources.activity_image_metadata);
		container = findViewById(AppResources.IdResources.metadata_view);
		inflater = getLayoutInflater();
		
		addDirectory("File");
		final String scheme = uri.getScheme();
		// For dbx, onedrv and gdrive URIs the URI row shows "-" instead of the URI text, and for
		// gdrive the path row does too.
		if(scheme.equals("dbx") || scheme.equals("onedrv") || scheme.equals("gdrive")) {
			addTag("URI", "-");
		} else {
			addTag("URI", uri.toString());
		}
		if(scheme.equals("gdrive")) {
			addTag("Path", "-");
		} else {
			addTag("Path", uri.getPath());
		}
		
		// File access and parsing stay off the UI thread; the container is only touched again
		// through runOnUiThread below.
		new Thread("Metadata") {

			@Override
			public void run() {
				final long size;
				final long lastModified;
				DocumentFile file;
				InputStream stream;
				try {
					file = FileOps.forUri(ImageMetadataActivity.this, uri);
					size = file.getSize();
					lastModified = file.getLastModified();
					stream = new BufferedInputStream(file.openInputStream());
				} catch (IOException e) {
					return;
				}
				final Metadata metadata;
				try {
					metadata = ImageMetadataReader.readMetadata(stream);
				} catch (com.drew.imaging.ImageProcessingException e1) {
					return;
				} catch (IOException e1) {
					return;
				} finally {
					try {
						stream.close();
					} catch (IOException e) {
						// ignore
					}
				}
				
				runOnUiThread( new Runnable () {
					
					@Override
					public void run() {
						DecimalFormat formatter = new DecimalFormat("#0.00");
						// Decimal megabytes are used: 2,500,000 bytes shows as "2.50 MB (2500000
						// bytes)".
						addTag("Size", formatter.format((double)size / 1000d / 1000d) + " MB (" + size + " bytes)");
						SimpleDateFormat dateFormatter = new SimpleDateFormat();
						addTag("Last Modified", dateFormatter.format(new Date(lastModified)));
						for(Directory dir : metadata.getDirectories()) {
							// Size and Last Modified were appended first, so they sit under the
							// "File" header from onCreate; the library's own "File" directory is
							// skipped so that header does not appear twice.
							if(!dir.getName().equals("File")) {
								addDirectory(dir.getName());
								for (Tag tag : dir.getTags()) {
									addTag(tag.getTagName(), tag.getDescription());
								}
							}
						}
					}
				});	
			}
			
		}.start();
	}
	
	private void addDirectory(String name) {
		View metaView = inflater.inflate(AppResources.LayoutResources.image_metadata_directory, null);
		// The half-transparent grey background sets header rows apart from the tag rows added by
		// addTag.
		metaView.setBackgroundColor(Color.argb(128, 128, 128, 128));
		TextView directoryText = metaView.findViewById(AppResources.IdResources.metadata_directory);
		directoryText.setText(name);
		container.addView(metaView);
	}
	
	private void addTag(String name, String value) {
		View metaView = inflater.inflate(AppResources.LayoutResources.image_metadata, null);
		TextView textView = metaView.findViewById(AppResources.IdResources.tagName);
		textView.setText(name);
		textView = metaView.findViewById(AppResources.IdResources.tagValue);
		textView.setText(value);
		container.addView(metaView);
	}

}
