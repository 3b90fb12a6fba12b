package eu.brisario.android.commons.files;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of DocumentFile that uses the Storage Access Framework to access the file.
 * 
 */
public class ContentDocumentFile implements DocumentFile {
	/**
	 * Holds only the context and URI; every call resolves the document again.
	 */
	private final Context context;
	private final Uri uri;

	public ContentDocumentFile(Context ctx, Uri file) {
		context = ctx;
		uri = file;
	}

	@Override
	public ParcelFileDescriptor openFileDescriptor() throws FileNotFoundException {
		// Opened read-only.
		return context.getContentResolver().openFileDescriptor(uri, "r");
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public void delete() throws FileNotFoundException {
		android.support.v4.provider.DocumentFile.fromSingleUri(context, uri).delete();
	}

	@Override
	public String getName() {
        if (isDocumentUri(uri)){
            return android.support.v4.provider.DocumentFile.fromSingleUri(context, uri).getName();
        }
        else{
            return android.support.v4.provider.DocumentFile.fromTreeUri(context, uri).getName();
        }
	}

	@Override
	public InputStream openInputStream() throws IOException {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (SecurityException se){
            // Rethrown as IOException so callers handle a single exception type.
            throw new IOException(se);
        }
	}

	@Override
	public long getSize() {
		return android.support.v4.provider.DocumentFile.fromSingleUri(context, uri).length();
	}

	@Override
	public long getLastModified() {
		return android.support.v4.provider.DocumentFile.fromSingleUri(context, uri).lastModified();
	}

	@Override
	public void copyFromFile(File sourceFile) throws IOException {
		// "wt": plain "w" does not truncate, and a shorter new content would keep the old tail. The
		// input stream is closed also when the output stream fails to open.
		try (InputStream i = new FileInputStream(sourceFile); OutputStream o = context.getContentResolver().openOutputStream(uri, "wt")) {
			org.apache.commons.io.IOUtils.copy(i, o);
		}
	}

	@Override
	public void copyFromStream(InputStream fileStream) throws IOException {
		// The output stream is closed here; the caller's input stream stays open.
		OutputStream os = context.getContentResolver().openOutputStream(uri);
        try{
            org.apache.commons.io.IOUtils.copy(fileStream, os);
        } finally {
            os.close();
        }
	}

	@Override
	public String getMimeType() {
		return context.getContentResolver().getType(uri);
	}

	@Override
	public boolean exists() {
		return android.support.v4.provider.DocumentFile.fromSingleUri(context, uri).exists();
	}

	@Override
	public Uri renameTo(String pName) throws IOException {
		android.support.v4.provider.DocumentFile df;
		if (isDocumentUri(uri)) {
			df = android.support.v4.provider.DocumentFile.fromSingleUri(context, uri);
			if (df.isDirectory()) {
				// Resolve the document within its tree
				df = findDocumentFile(uri);
			}
		} else {
			df = android.support.v4.provider.DocumentFile.fromTreeUri(context, uri);
		}
		// A false result from renameTo(pName) becomes an IOException.
		if (df.renameTo(pName)){
			return df.getUri();
		}
		else{
			throw new IOException("Rename failed.");
		}
	}
	
	public List<DocumentFile> listFiles(){
		List<DocumentFile> files = new ArrayList<DocumentFile>();
		android.support.v4.provider.DocumentFile df;
		if (isDocumentUri(uri)) {
			df = android.support.v4.provider.DocumentFile.fromSingleUri(context, uri);
			// For a document URI the tree is walked only when isDirectory() holds; otherwise the result is
			// empty.
			if (df.isDirectory()) {
				// Resolve the document within its tree
				df = findDocumentFile(uri);
			}
			else{
				return files;
			}
		} else {
			df = android.support.v4.provider.DocumentFile.fromTreeUri(context, uri);
		}
		android.support.v4.provider.DocumentFile[] children = df.listFiles();
		if (children != null){
			for (android.support.v4.provider.DocumentFile child : children){
				// Only children for which isDirectory() holds are returned.
				if (child.isDirectory()){
					files.add(new ContentDocumentFile(context, child.getUri()));
				}
			}
		}
		return files;
	}
	
	public List<DocumentFile> getParentFile(){
		List<DocumentFile> files = new ArrayList<DocumentFile>();
		android.support.v4.provider.DocumentFile df;
		if (isDocumentUri(uri)) {
			df = android.support.v4.provider.DocumentFile.fromSingleUri(context, uri);
			if (df.isDirectory()) {
				// Resolve the document within its tree
				df = findDocumentFile(uri);
			}
			else{
				return files;
			}
		} else {
			df = android.support.v4.provider.DocumentFile.fromTreeUri(context, uri);
		}
		// At most one parent is returned.
		android.support.v4.provider.DocumentFile parent = df.getParentFile();
		if (parent != null){
			files.add(new ContentDocumentFile(context, parent.getUri()));
		}
		return files;
	}

    public void createDirectory(String name) throws FileNotFoundException {
		android.support.v4.provider.DocumentFile df;
		if (isDocumentUri(uri)) {
			df = android.support.v4.provider.DocumentFile.fromSingleUri(context, uri);
			if (df.isDirectory()) {
				// Resolve the document within its tree
				df = findDocumentFile(uri);
			}
			else{
				// A document URI for which isDirectory() is false creates nothing and reports nothing.
				return;
			}
		} else {
			df = android.support.v4.provider.DocumentFile.fromTreeUri(context, uri);
		}
        df.createDirectory(name);
    }
	
	@Override
	public String getRootUri() {
		// Always null for this implementation.
		return null;
	}

	/**
	 * Finds the document file again
	 */
	private android.support.v4.provider.DocumentFile findDocumentFile(Uri pUri){
		// content://com.android.externalstorage.documents/tree/primary%3ANotes/document/primary%3ANotes%2FOneline.rtf
		// content://com.android.externalstorage.documents/tree/primary%3A(...)/document/primary%3A(...)%2F(...)
		List<String> segments = pUri.getPathSegments();
		// getPathSegments decodes, so %3A becomes ':' and %2F becomes '/', which lets segment 3 be
		// split on '/'.
		String rootPath = segments.get(1);
		String filePath = segments.get(3);
		// Example: root "primary:Notes" and file "primary:Notes/Oneline.rtf" leave "/Oneline.rtf",
		// walked in one step with "Oneline.rtf".
		if (filePath.startsWith(rootPath)){
			android.support.v4.provider.DocumentFile df = android.support.v4.provider.DocumentFile.fromTreeUri(context, pUri);
			filePath = filePath.substring(rootPath.length());
			// A root at a volume ("primary:") ends in ':', so its children's paths follow with no '/'.
			if (rootPath.endsWith(":") && !filePath.isEmpty()) {
				filePath = "/" + filePath;
			}
			while (!filePath.isEmpty()){
				// A remainder not starting with '/' gives null, for example file
				// "primary:Notes2/x" under root "primary:Notes".
				if (filePath.charAt(0) == '/'){
					filePath = filePath.substring(1);
					int idx = filePath.indexOf('/');
					if (idx == -1){
						// A trailing '/' leaves an empty name, which is skipped.
						if (!filePath.isEmpty()){
							df = df.findFile(filePath);
						}
						filePath = "";
					}
					else{
						String name = filePath.substring(0, idx);
						df = df.findFile(name);
						filePath = filePath.substring(idx);
					}
				}
				else{
					return null;
				}
			}
			return df;
		}
		return null;
	}

	private boolean isDocumentUri(Uri pUri)
	{
		List<String> pathSegments = pUri.getPathSegments();
		if(pathSegments == null)
		{
			return false;
		}
		// Fewer than three segments cannot hold "document" at index 2.
		if(pathSegments.size() < 3)
		{
			return false;
		}
		// Matches the tree/<id>/document/<id> form that findDocumentFile expects.
		return pathSegments.get(2).equals("document");
	}

}
