package eu.brisario.android.commons.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import eu.brisario.android.commons.storage.DropboxClientCache;
import eu.brisario.android.commons.util.UriUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of DocumentFile that accesses the file on Dropbox.
 * 
 */
// dbx://authority/path/subPath
public class DropboxDocumentFile implements DocumentFile
{
	/**
	 * Immutable; after renameTo it still points at the old path.
	 */
	private final Uri uri;

	public DropboxDocumentFile(Uri uri)
	{
		this.uri = uri;
	}

	@Override
	public ParcelFileDescriptor openFileDescriptor() throws IOException
	{
		// This backend has no local descriptor; reading goes through openInputStream or
		// openStreamAt.
		throw new IOException("File descriptor not supported.");
	}

	@Override
	public Uri getUri()
	{
		return uri;
	}

	public String getAuthority()
	{
		return uri.getAuthority();
	}

	public String getPath()
	{
		return uri.getPath();
	}

	@Override
	public void delete()
	{
		DbxClientV2 client = DropboxClientCache.getClient(getAuthority());
		try
		{
			client.files().delete(getPath());
		}
		catch (DbxException de)
		{
			// Ignore
		}
	}

	@Override
	public String getName()
	{
		// The last path segment comes back decoded, so an encoded name such as My%20Notes is
		// returned as My Notes.
		return uri.getLastPathSegment();
	}

	@Override
	public InputStream openInputStream() throws IOException
	{
		DbxClientV2 client = DropboxClientCache.getClient(getAuthority());
		try
		{
			DbxDownloader<FileMetadata> downloader = client.files().download(getPath());
			// The returned stream reads the download body; the caller closes it.
			return downloader.getInputStream();
		}
		catch (DbxException e)
		{
			throw new IOException(e);
		}
	}

	public InputStream openStreamAt(long pOffset) throws IOException
	{
		DbxClientV2 client = DropboxClientCache.getClient(getAuthority());
		try
		{
			// range(pOffset) requests the bytes from pOffset to the end, so 1024 skips the first
			// kilobyte.
			DbxDownloader<FileMetadata> downloader = client.files().downloadBuilder(getPath()).range(pOffset).start();
			return downloader.getInputStream();
		}
		catch (DbxException e)
		{
			throw new IOException(e);
		}
	}

	@Override
	public long getSize() throws IOException
	{
		DbxClientV2 client = DropboxClientCache.getClient(getAuthority());
		Metadata entry;
		try
		{
			entry = client.files().getMetadata(getPath());
		}
		catch (DbxException e)
		{
			throw new IOException(e);
		}
		// A folder yields FolderMetadata, which is reported as "No file."
		if (entry instanceof FileMetadata)
		{
			FileMetadata f = (FileMetadata) entry;
			return f.getSize();
		}
		else
		{
			throw new IOException("No file.");
		}
	}

	@Override
	public long getLastModified() throws IOException
	{
		DbxClientV2 client = DropboxClientCache.getClient(getAuthority());
		Metadata entry;
		try
		{
			entry = client.files().getMetadata(getPath());
		}
		catch (DbxException e)
		{
			throw new IOException(e);
		}
		if (entry instanceof FileMetadata)
		{
			FileMetadata f = (FileMetadata) entry;
			// Server modification time as milliseconds since the epoch.
			return f.getServerModified().getTime();
		}
		else
		{
			throw new IOException("No file.");
		}
	}

	@Override
	public void copyFromFile(File sourceFile) throws IOException
	{
		// The buffered file stream is closed in finally, even when the upload fails.
		InputStream is = new BufferedInputStream(new FileInputStream(sourceFile));
		try
		{
			copyFromStream(is);
		}
		finally
		{
			is.close();
		}
	}

	@Override
	public void copyFromStream(InputStream fileStream) throws IOException
	{
		DbxClientV2 client = DropboxClientCache.getClient(getAuthority());
		// OVERWRITE replaces an existing file at the path instead of raising a conflict.
		UploadBuilder uploadBuilder = client.files().uploadBuilder(uri.getPath()).withMode(WriteMode.OVERWRITE);
		try
		{
			uploadBuilder.uploadAndFinish(fileStream);
		}
		catch (DbxException e)
		{
			throw new IOException(e);
		}
	}

	@Override
	public String getMimeType()
	{
		// The extension is taken from the last path segment.
		String fileName = uri.getLastPathSegment();
		String lExtension = org.apache.commons.io.FilenameUtils.getExtension(fileName);
		// Returns null when the name has no extension, because MimeTypes rejects empty input.
		return MimeTypes.getMimeType(lExtension);
	}

	@Override
	public boolean exists()
	{
		DbxClientV2 client = DropboxClientCache.getClient(getAuthority());
		try
		{
			// Any DbxException from the lookup gives false; a folder also counts as existing.
			client.files().getMetadata(uri.getPath());
		}
		catch (DbxException e)
		{
			return false;
		}
		return true;
	}

	@Override
	public Uri renameTo(String pName) throws IOException
	{
		DbxClientV2 client = DropboxClientCache.getClient(getAuthority());
		String path = getPath();
		// Example: "/docs/notes/" has its trailing slash removed to give "/docs/notes" before the
		// last segment is replaced with pName; a path with no slash at all is rejected.
		int idx = path.lastIndexOf('/');
		if (idx == -1)
		{
			throw new IOException("Invalid path.");
		}
		else if (idx == path.length() - 1)
		{
			path = path.substring(0, path.length() - 1);
		}
		String newPath = UriUtils.replaceLastSegment(path, pName);
		try
		{
			client.files().move(path, newPath);
		}
		catch (DbxException e)
		{
			throw new IOException(e);
		}
		// The new URI keeps the scheme and authority and uses newPath, so it reaches the moved
		// item through the same client.
		return new Uri.Builder().scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority()).path(newPath).build();
	}

	@Override
	public List<DocumentFile> listFiles() throws IOException
	{
		List<DocumentFile> files = new ArrayList<DocumentFile>();
		DbxClientV2 client = DropboxClientCache.getClient(uri.getAuthority());
		ListFolderResult listFolderResult = null;
		// Keeps requesting while getHasMore() holds on the last result, continuing from its getCursor().
		while (listFolderResult == null || listFolderResult.getHasMore())
		{
			try
			{
				if (listFolderResult == null)
				{
					String path = uri.getPath();
					// The API names the root folder by the empty string, not "/".
					if (path.equals("/"))
						path = "";
					listFolderResult = client.files().listFolder(path);
				}
				else
				{
					listFolderResult = client.files().listFolderContinue(listFolderResult.getCursor());
				}
			}
			catch (DbxException e)
			{
				throw new IOException(e);
			}
			for (Metadata lDbxEntry : listFolderResult.getEntries())
			{
				// Files are skipped; only subfolders become entries.
				if (lDbxEntry instanceof FolderMetadata)
				{
					String lUri = uri.toString();
					if (lUri.charAt(lUri.length() - 1) != '/')
					{
						lUri += "/";
					}
					files.add(new DropboxDocumentFile(Uri.parse(lUri + Uri.encode(lDbxEntry.getName()))));
				}
			}
		}
		return files;
	}

	@Override
	public List<DocumentFile> getParentFile()
	{
		List<DocumentFile> files = new ArrayList<DocumentFile>();
		String path = uri.getPath();
		// The trailing slash is dropped first, so "/docs/notes/" and "/docs/notes" both give
		// parent "/docs"; "/docs" gives an empty parent path, and the root "/" gives an empty
		// list.
		if (path.charAt(path.length() - 1) == '/')
		{
			path = path.substring(0, path.length() - 1);
		}
		int lastSlashIdx = path.lastIndexOf('/');
		if (lastSlashIdx != -1)
		{
			String newPath = path.substring(0, lastSlashIdx);
			// The scheme is written as "dbx" here rather than copied from this URI.
			Uri parentUri = new Uri.Builder().scheme("dbx").authority(uri.getAuthority()).path(newPath).build();
			files.add(new DropboxDocumentFile(parentUri));
		}
		return files;
	}

	@Override
	public void createDirectory(String name) throws IOException
	{
		DbxClientV2 client = DropboxClientCache.getClient(getAuthority());
		String path = uri.getPath();
		// Example: path "/docs" and name "new" create "/docs/new"; "/" creates "/new".
		if (path.charAt(path.length() - 1) != '/')
		{
			path += "/";
		}
		try
		{
			client.files().createFolder(path + name);
		}
		catch (DbxException e)
		{
			throw new IOException(e);
		}
	}

	@Override
	public String getRootUri()
	{
		// The authority stays encoded, so parsing the result gives back the same authority.
		return "dbx://" + uri.getEncodedAuthority() + "/";
	}
}
