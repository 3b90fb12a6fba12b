/*
 * Exposes an SMB path through the DocumentFile operations using jcifs. The constructor builds the
 * SmbFile once from the full URI string and a session that SmbHelper parses from the URI with its
 * stored key; renames parse that session again. Child and parent entries are new SmbSource objects
 * built from derived smb URIs, so directory URIs are expected to end with a slash.
 */
package eu.brisario.android.commons.files;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import eu.brisario.android.commons.util.SmbHelper;
import eu.brisario.android.commons.util.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DocumentFile backed by a SmbFile built from the URI string and a session parsed from the URI with the
 * stored key.
 */
public class SmbSource implements DocumentFile {
	private final Context context;
	private final Uri uri;
	private final String uriString;
	private final SmbFile sf;
	
	public SmbSource(Context context, Uri uri) throws MalformedURLException {
		this.context = context;
		this.uri = uri;
		this.uriString = uri.toString();
		sf = new SmbFile(uriString,
				SmbHelper.parseSessionFromUri(context, uri,
						SmbHelper.getKey(context)));
	}

	@Override
	public void delete() {
		try {
			// An SmbException is swallowed, so a failed delete returns normally.
			sf.delete();
		} catch (SmbException ignore) {
		}
	}

	@Override
	public String getName() {
		// jcifs reports directory names ending in '/', so "docs/" becomes "docs" here.
		String name = sf.getName();
		// strip trailing slash
		if (!name.isEmpty() && (name.charAt(name.length() - 1)) == '/') {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return new SmbFileInputStream(sf);
	}

	@Override
	public long getSize() throws IOException {
		return sf.length();
	}

	@Override
	public long getLastModified() throws SmbException {
		return sf.lastModified();
	}

	@Override
	public void copyFromFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file); OutputStream out = new SmbFileOutputStream(sf, false)) {
			org.apache.commons.io.IOUtils.copy(in, out);
		}
	}

	@Override
	public void copyFromStream(InputStream is) throws IOException {
		// Append is off, so an existing file is overwritten from the start; the caller keeps the
		// input stream and must close it.
		OutputStream os = new SmbFileOutputStream(sf, false);
		try {
			org.apache.commons.io.IOUtils.copy(is, os);
		} finally {
			os.close();
		}
	}

	@Override
	public String getMimeType() {
		return MimeTypes.getMimeType(UriUtils.getFileExtension(uriString));
	}

	@Override
	public boolean exists() throws SmbException {
		return sf.exists();
	}

	@Override
	public Uri renameTo(String name) throws SmbException, MalformedURLException {
		// The target is a sibling in the same parent directory, opened with the same session as
		// this file.
		SmbFile smbFile = new SmbFile(sf.getParent(), name,
				SmbHelper.parseSessionFromUri(context, uri,
						SmbHelper.getKey(context)));
		sf.renameTo(smbFile);
		// The returned URI keeps the scheme and authority and swaps the last path segment for the
		// new name.
		return new Uri.Builder().scheme(uri.getScheme())
				.encodedAuthority(uri.getEncodedAuthority())
				.path(UriUtils.replaceLastSegment(uri.getPath(), name))
				.build();
	}

	@Override
	public ParcelFileDescriptor openFileDescriptor() throws IOException {
		throw new IOException("File descriptor not supported.");
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public List<DocumentFile> listFiles() throws SmbException, MalformedURLException {
		List<DocumentFile> list = new ArrayList<DocumentFile>();
		SmbFile[] smbFiles = sf.listFiles();
		if (smbFiles != null) {
			for (SmbFile smbFile : smbFiles) {
				// Only subdirectories are listed, and each child URI is this URI's text plus the
				// child's name.
				if (smbFile.isDirectory()) {
					list.add(new SmbSource(context, Uri.parse(uriString
							+ smbFile.getName())));
				}
			}
		}
		return list;
	}

	@Override
	public List<DocumentFile> getParentFile() throws MalformedURLException {
		List<DocumentFile> list = new ArrayList<DocumentFile>();
		String path = uri.getPath();
		// Only a path ending in '/' has a parent here: "/share/dir/" trims to "/share/dir", is cut
		// at the last '/' to "/share", and the builder appends an empty segment to give "/share/";
		// "/" or a file path yields an empty list.
		if (!path.isEmpty() && path.charAt(path.length() - 1) == '/') {
			path = path.substring(0, path.length() - 1);
			int p = path.lastIndexOf('/');
			if (p != -1) {
				String parent = path.substring(0, p);
				Uri parentUri = new Uri.Builder().scheme("smb")
						.encodedAuthority(uri.getEncodedAuthority())
						.encodedPath(parent).appendPath("").build();
				list.add(new SmbSource(context, parentUri));
			}
		}
		return list;
	}

	@Override
	public void createDirectory(String name) throws IOException {
		new SmbFile(sf, name).mkdir();
	}

	@Override
	public String getRootUri() {
		return SmbHelper.getServerRoot(uriString);
	}
}
