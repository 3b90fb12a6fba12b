package eu.brisario.android.commons.ftp;

import android.content.Context;
import android.net.Uri;

import eu.brisario.android.commons.util.FtpHelper;
import eu.brisario.base.concurrent.KeyedLock;
import eu.brisario.crypto.CipherException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONException;

/**
 * Caches one client per URI authority and serialises access with a per-authority lock. When
 * connect returns normally the lock is still held, and the caller must call release(uri).
 */
public class FtpClients {
	private static Map<String, FTPClient> connections = new ConcurrentHashMap<>();
    private static KeyedLock<String> locks = new KeyedLock<>();
	
	public static FTPClient connect(Context context, Uri uri) throws IOException {
		FTPClient client;
		boolean ftps;
		try {
            // This runs before the lock is taken, so a JSON error cannot leave the lock held.
            ftps = FtpServers.isFtpsUrl(context, uri.toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try {
            locks.lock(uri.getAuthority());
		} catch (InterruptedException e1) {
			throw new IOException(e1);
		}
		client = connections.get(uri.getAuthority());
		if (client != null) {
			// A cached client is reused only if it is connected and available, a NOOP reports it
			// alive, and its type matches the FTPS setting. Otherwise a new client is built below.
			if (client.isConnected() && client.isAvailable()) {
				boolean alive = false;
				try {
					alive = client.sendNoOp();
				} catch (IOException ignore) {
				}
				if (alive) {
					// connection alive
					if ((!ftps && !(client instanceof FTPSClient))
                            || (ftps && client instanceof FTPSClient)) {
						return client;
					}
				}
			}
			// A stale or unconnected client, or one of the other type, is replaced by a fresh one.
			logoutQuietly(client);
		}
		String server;
		String username;
		// The authority is either "user@server" or "server". More than one '@' throws.
		String[] serverParts = uri.getEncodedAuthority().split("@");
		if (serverParts.length == 1) {
			username = null;
			server = serverParts[0];
		} else if (serverParts.length == 2) {
			username = Uri.decode(serverParts[0]);
			server = serverParts[1];
		} else {
            locks.unlock(uri.getAuthority());
			throw new IOException("Server name is missing.");
		}
		String password = null;
		try {
			password = FtpHelper.loadPassword(context, server, username,
					FtpHelper.getKey());
		} catch (CipherException e) {
            locks.unlock(uri.getAuthority());
			throw new IOException("Password problem.", e);
		}
        if (ftps) {
            client = new FTPSClient();
        } else {
            client = new FTPClient();
        }
		try {
			client.connect(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : client.getDefaultPort());
		} catch (IOException e) {
            locks.unlock(uri.getAuthority());
			throw e;
		}
		try {
			if (!client.login(username, password)) {
				throw new IOException("Login failed. " + client.getReplyString());
			}
		} catch (IOException e) {
			try {
				client.disconnect();
			} catch (IOException ignore) {
			}
            locks.unlock(uri.getAuthority());
			throw e;
		}
		try {
			client.setFileType(FTP.BINARY_FILE_TYPE);
		} catch (IOException e) {
			logoutQuietly(client);
            locks.unlock(uri.getAuthority());
			throw e;
		}
		client.enterLocalPassiveMode();
		// Cached only after connecting, logging in and setting binary mode all succeed.
		connections.put(uri.getAuthority(), client);
		return client;
	}
	
	/**
	 * Logs out and disconnects, ignoring errors of either step.
	 */
	private static void logoutQuietly(FTPClient client) {
		try {
			client.logout();
		} catch (IOException ignore) {
		}
		try {
			client.disconnect();
		} catch (IOException ignore) {
		}
	}

	public static void release(Uri uri) {
        locks.unlock(uri.getAuthority());		
	}
}
