/*
 * Maps a URI's scheme to a DocumentFile backend and builds copy and rename on top of it. copyFile
 * resolves the source and derives a destination file from the destination directory URI in a way
 * that depends on the scheme. It refuses an existing target, streams the source into it and, when
 * asked to move, checks that both sizes match before deleting the source. renameFile resolves the
 * file and lets its backend do the rename.
 */
package eu.brisario.android.commons.files;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;

import eu.brisario.android.commons.storage.GoogleDriveClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileOps {

	/**
	 * Picks the DocumentFile implementation from the URI scheme. An unlisted or missing scheme throws
	 * IOException, so this never returns null.
	 */
	public static DocumentFile forUri(Context context, Uri uri) throws IOException {
		DocumentFile file = null;
		// String.valueOf turns a missing scheme into the text "null", which matches no branch and
		// so ends up in the exception message.
		String scheme = String.valueOf(uri.getScheme());
		if (scheme.equals("file")) {
			file = new LocalFile(context, uri);
		} else if (scheme.equals("content")) {
			file = new ContentDocumentFile(context, uri);
		} else if (scheme.equals("ftp")) {
			file = new FtpFile(context, uri);
		} else if (scheme.equals("smb")) {
			file = new SmbSource(context, uri);
		} else if (scheme.equals("dbx")) {
			file = new DropboxDocumentFile(uri);
		} else if (scheme.equals("gdrive")) {
			file = new GoogleDriveFile(context, uri);
        } else if (scheme.equals("onedrv")) {
            file = new OneDriveFile(uri);
		} else {
			throw new IOException("Scheme " + scheme + " not supported.");
		}
		return file;
	}

    @SuppressLint("NewApi")
	public static Uri copyFile(Context context, String sourceUri, String destinationUri, boolean delete) throws IOException {
    	Uri uri = Uri.parse(sourceUri);
    	DocumentFile source = forUri(context, uri);
    	String name = source.getName();
    	
    	DocumentFile destination;
		Uri destinationFileUri;
		Uri destinationDirUri = Uri.parse(destinationUri);
		String scheme = destinationDirUri.getScheme();
		if (scheme.equals("file")) {
			destinationFileUri = Uri.fromFile(new File(new File(destinationDirUri.getPath()),name));
			destination = forUri(context, destinationFileUri);
			if (destination.exists()) {
				throw new IOException("File does already exist.");
			}
		} else if (scheme.equals("content")) {
			// For a content directory, the candidate URI is the directory URI text with the
			// encoded name appended, and it is used only for the existence check; the document
			// itself is then created through DocumentsContract under the directory.
			destination = forUri(context, Uri.parse(destinationDirUri + Uri.encode(name)));
			if (destination.exists()) {
				throw new IOException("File does already exist.");
			}
			// The MIME type for the new document is the source's MIME type.
			destinationFileUri = DocumentsContract.createDocument(context.getContentResolver(), destinationDirUri, source.getMimeType(), name);
			if (destinationFileUri == null) {
				throw new IOException("Error creating document.");
			}
			destination = forUri(context, destinationFileUri);
	    } else if (scheme.equals("dbx") || scheme.equals("onedrv") || scheme.equals("smb")
                || scheme.equals("ftp")) {
			// dbx and onedrv URIs hold encoded names, as the scanner writes them
			destinationFileUri = Uri.parse(destinationUri + (scheme.equals("dbx") || scheme.equals("onedrv") ? Uri.encode(name) : name));
			destination = forUri(context, destinationFileUri);
			if (destination.exists()) {
				throw new IOException("File does already exist.");
			}
		} else if (scheme.equals("gdrive")) {
			// The Drive file is created empty as a child of the folder whose id is the
			// destination's last path segment, and only its id is requested; copyFromStream writes
			// the content afterwards.
			com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
			newFile.setName(name);
			newFile.setMimeType(source.getMimeType());
			List<String> parents = new ArrayList<String>();
			parents.add(destinationDirUri.getLastPathSegment());
			newFile.setParents(parents);
			Drive drive = GoogleDriveClient.getDrive(context, destinationDirUri.getAuthority());
			com.google.api.services.drive.model.File gdriveFile;
			try {
				gdriveFile = drive.files().create(newFile).setFields("id").execute();
			} catch (UserRecoverableAuthIOException e) {
				GoogleDriveClient.showAuthNotification(context, e.getIntent());
				throw e;
			}
			// The new URI keeps the destination's authority and uses the new id as its only path
			// segment.
			destinationFileUri = Uri.parse("gdrive://" + destinationDirUri.getEncodedAuthority() + "/" + gdriveFile.getId());
			destination = forUri(context, destinationFileUri);
		} else {
			throw new IOException("Unknown destination scheme " + scheme + ".");
		}
			
		InputStream is = new BufferedInputStream(source.openInputStream());
		try {
			destination.copyFromStream(is);
		} finally {
			// closed before the sizes are read: an open FTP stream holds its server's connection
			is.close();
		}
		// if copy has been successful check lengths and delete source file
		if (delete) {
			// Sizes are compared only when moving; a mismatch throws and leaves the source in
			// place, and the copied destination stays as well.
			if (destination.getSize() != source.getSize()) {
				throw new IOException("File lengths of source and destination files not equal.");
			}
			source.delete();
		}
		return destinationFileUri;
    }
 
    public static Uri renameFile(Context context, String fileUri, String newName) throws IOException {
    	DocumentFile file = FileOps.forUri(context, Uri.parse(fileUri));
    	return file.renameTo(newName);
    }
}
