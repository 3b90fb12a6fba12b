package eu.brisario.android.commons.files;

import a.d.bb;
import a.d.bc;
import a.d.be;
import a.d.bf;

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
 * DocumentFile backed by a bc built from the URI string and a session parsed from the URI with the
 * stored key.
 */
public class SmbSource implements DocumentFile {
	private final Context context;
	private final Uri uri;
	private final String uriString;
	private final bc sf;
	
	public SmbSource(Context context, Uri uri) throws MalformedURLException {
		this.context = context;
		this.uri = uri;
		this.uriString = uri.toString();
		sf = new bc(uriString,
				SmbHelper.parseSessionFromUri(context, uri,
						SmbHelper.getKey(context)));
	}

	@Override
	public void a() {
		try {
			sf.y();
		} catch (bb ignore) {
		}
	}

	@Override
	public String b() {
		String name = sf.j();
		// strip trailing slash
		if (!name.isEmpty() && (name.charAt(name.length() - 1)) == '/') {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	@Override
	public InputStream c() {
		return new be(sf);
	}

	@Override
	public long d() {
		return sf.z();
	}

	@Override
	public long e() throws bb {
		return sf.t();
	}

	@Override
	public void a(File file) throws IOException {
		org.a.a.a.c.b.a(new FileInputStream(file), new bf(sf, false), true);
	}

	@Override
	public void a(InputStream is) throws IOException {
		OutputStream os = new bf(sf, false);
		try {
			org.a.a.a.c.b.a(is, os, false);
		} finally {
			// The output stream is closed even when copying throws.
			os.close();
		}
	}

	@Override
	public String f() {
		return MimeTypes.getMimeType(UriUtils.getFileExtension(uriString));
	}

	@Override
	public boolean g() throws bb {
		return sf.q();
	}

	@Override
	public Uri a(String name) throws bb, MalformedURLException {
		bc smbFile = new bc(sf.k(), name,
				SmbHelper.parseSessionFromUri(context, uri,
						SmbHelper.getKey(context)));
		sf.a(smbFile);
		return new Uri.Builder().scheme(uri.getScheme())
				.encodedAuthority(uri.getEncodedAuthority())
				.path(UriUtils.replaceLastSegment(uri.getPath(), name))
				.build();
	}

	@Override
	public ParcelFileDescriptor h() throws IOException {
		throw new IOException("File descriptor not supported.");
	}

	@Override
	public Uri i() {
		return uri;
	}

	@Override
	public List<DocumentFile> j() throws bb, MalformedURLException {
		List<DocumentFile> list = new ArrayList<DocumentFile>();
		bc[] smbFiles = sf.u();
		if (smbFiles != null) {
			for (bc smbFile : smbFiles) {
				if (smbFile.r()) {
					list.add(new SmbSource(context, Uri.parse(uriString
							+ smbFile.j())));
				}
			}
		}
		return list;
	}

	@Override
	public List<DocumentFile> k() throws MalformedURLException {
		List<DocumentFile> list = new ArrayList<DocumentFile>();
		String path = uri.getPath();
		if (path.charAt(path.length() - 1) == '/') {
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
	public void b(String name) throws bb, MalformedURLException {
		new bc(sf, name).A();
	}

	@Override
	public String l() {
		return SmbHelper.getServerRoot(uriString);
	}
}
