package eu.brisario.android.commons.ftp;

import android.content.Context;
import android.net.Uri;

import eu.brisario.android.commons.util.FtpHelper;
import eu.brisario.base.concurrent.KeyedLock;
import eu.brisario.base.crypto.CryptoException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.a.a.c.a.c;
import org.a.a.c.a.n;
import org.json.JSONException;

/**
 * Caches one client per URI authority and serialises access with a per-authority lock. When
 * connect returns normally the lock is still held, and the caller must call release(uri).
 */
public class FtpClients {
	private static Map<String, c> connections = new ConcurrentHashMap<>();
    private static KeyedLock<String> locks = new KeyedLock<>();
	
	public static c connect(Context context, Uri uri) throws IOException {
		c client;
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
			// A cached client is reused only if c() and d() hold, B() reports it alive, and its
			// type matches the FTPS setting. Otherwise a new client is built below.
			if (client.c() && client.d()) {
				boolean alive = false;
				try {
					alive = client.B();
				} catch (IOException ignore) {
				}
				if (alive) {
					// connection alive
					if ((!ftps && client instanceof c)
                            || (ftps && client instanceof n)) {
						return client;
					}
				} else {
					// Errors while tearing down a stale connection are ignored because a fresh one
					// replaces it.
					try {
						client.w();
					} catch (IOException ignore) {
					}
					try {
						client.b();
					} catch (IOException ignore) {
					}
				}
			} else {
				try {
					client.w();
				} catch (IOException ignore) {
				}
				try {
					client.b();
				} catch (IOException ignore) {
				}
			}
		}
		String server;
		String username;
		// The authority is either "user@server" or "server". More than one '@' throws.
		String[] serverParts = uri.getEncodedAuthority().split("@");
		if (serverParts.length == 1) {
			username = null;
			server = serverParts[0];
		} else if (serverParts.length == 2) {
			username = serverParts[0];
			server = serverParts[1];
		} else {
            locks.unlock(uri.getAuthority());
			throw new IOException("Server name is missing.");
		}
		String password = null;
		try {
			password = FtpHelper.loadPassword(context, server, username,
					FtpHelper.getKey());
		} catch (CryptoException e) {
            locks.unlock(uri.getAuthority());
			throw new IOException("Password problem.", e);
		}
        if (ftps) {
            client = new n();
        } else {
            client = new c();
        }
		try {
			client.a(server);
		} catch (IOException e) {
            locks.unlock(uri.getAuthority());
			throw e;
		}
		try {
			client.d(username, password);
		} catch (IOException e) {
			try {
				client.b();
			} catch (IOException ignore) {
			}
            locks.unlock(uri.getAuthority());
			throw e;
		}
		try {
			client.d(2);
		} catch (IOException e) {
			try {
				client.w();
			} catch (IOException ignore) {
			}
			try {
				client.b();
			} catch (IOException ignore) {
			}
            locks.unlock(uri.getAuthority());
			throw e;
		}
		client.x();
		// Cached only after connecting, logging in and the d(2) step all succeed.
		connections.put(uri.getAuthority(), client);
		return client;
	}
	
	public static void release(Uri uri) {
        locks.unlock(uri.getAuthority());		
	}
}
