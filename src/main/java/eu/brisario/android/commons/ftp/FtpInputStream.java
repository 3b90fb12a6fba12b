/*
 * Streams a remote FTP file through a pooled client from FtpClients. Construction calls connect,
 * which returns with the server's lock held, and that lock stays held until close. Every stream
 * must therefore be closed, or other users of the same server wait. A constructor that fails after
 * connecting releases the lock itself, and reads pass straight to the data stream.
 */
package eu.brisario.android.commons.ftp;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

public class FtpInputStream extends InputStream {
	private final FTPClient client;
	private final InputStream stream;
	private final Uri uri;

	public FtpInputStream(Context context, Uri uri) throws IOException {
		this.uri = uri;
		this.client = FtpClients.connect(context, uri);
		try {
			stream = client.retrieveFileStream(uri.getPath());
		} catch (IOException e) {
			FtpClients.release(uri);
			throw e;
		}
		// retrieveFileStream returns null when the transfer cannot be started, and the reply
		// string says why.
		if (stream == null) {
			FtpClients.release(uri);
			throw new IOException("Error retrieving file stream. "
					+ client.getReplyString());
		}
	}

	public FtpInputStream(Context context, Uri uri, long offset)
			throws IOException {
		this.uri = uri;
		this.client = FtpClients.connect(context, uri);
		// The restart offset makes the server send the file from that byte on, so the stream
		// starts at the offset rather than at zero.
		client.setRestartOffset(offset);
		try {
			stream = client.retrieveFileStream(uri.getPath());
		} catch (IOException e) {
			FtpClients.release(uri);
			throw e;
		}
		if (stream == null) {
			FtpClients.release(uri);
			throw new IOException("Error retrieving file stream. "
					+ client.getReplyString());
		}
	}

	public int read(byte[] b) throws IOException {
		return stream.read(b);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return stream.read(b, off, len);
	}

	public long skip(long n) throws IOException {
		return stream.skip(n);
	}

	public int available() throws IOException {
		return stream.available();
	}

	public synchronized void mark(int readlimit) {
		stream.mark(readlimit);
	}

	public synchronized void reset() throws IOException {
		stream.reset();
	}

	public boolean markSupported() {
		return stream.markSupported();
	}

	@Override
	public int read() throws IOException {
		return stream.read();
	}

	@Override
	public void close() throws IOException {
		try {
			stream.close();
			// After the data stream is closed, the pending command is completed. If that fails
			// this throws, but the finally block still releases the lock.
			if (!client.completePendingCommand()) {
				throw new IOException("Error completing pending command. "
						+ client.getReplyString());
			}
		} finally {
			FtpClients.release(uri);
		}
	}
}
