/*
 * Keeps FTP server settings as JSON and turns them into ftp URIs. Each password is stored
 * AES-encrypted in the "ftp" shared preferences, keyed by the URL-encoded user, "@" and the host.
 * For an entry to be found and decrypted, saveCredentials, removeCredentials and loadPassword must
 * get the same host and user strings, and loadPassword must get the same key bytes saveCredentials
 * used. getKey supplies such bytes.
 */
package eu.brisario.android.commons.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import eu.brisario.crypto.AesCipher;
import eu.brisario.crypto.CipherException;
import eu.brisario.util.HexUtils;

public class FtpHelper {

	private static final byte[] keyHead = HexUtils.fromHex("e63c142cb8c693e2e30f");
	private static final byte[] keyTail = HexUtils.fromHex("03a30550f5ad");

	public static JSONObject toJsonConfig(String server, String path, String username, boolean useTls) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("server", server);
		json.put("path", path);
		json.put("username", username);
		// buildFtpUri writes this "ftps" flag but never reads it back.
		json.put("ftps", useTls);
		return json;
	}

	public static Uri buildFtpUri(JSONObject server) {
		String host;
		String path = null;
		String user = null;
		try {
			// Without a server entry no URI can be built, so the method returns null; a missing
			// path or username only leaves that part out.
			host = server.getString("server");
		} catch (JSONException e1) {
			return null;
		}
		try {
			path = server.getString("path");
		} catch (JSONException e1) {
		}
		try {
			user = server.getString("username");
		} catch (JSONException e1) {
		}

		String uriString = "ftp://";
		if (user != null) {
			uriString += Uri.encode(user)+"@";
		}
		uriString += host+"/";
		if (path != null) {
			int ix;
			while ((ix = path.indexOf('/')) != -1) {
				if (ix == 0) {
					uriString += Uri.encode("/");
					path = path.substring(ix+1);
				} else {
					uriString += Uri.encode(path.substring(0, ix))+"/";
					path = path.substring(ix+1);
				}
			}
			uriString += Uri.encode(path);
		}
		return Uri.parse(uriString);
	}

	public static Uri parseFtpUri(String ftpHost) {
		JSONObject server;
		try {
			server = new JSONObject(ftpHost);
		} catch (JSONException e1) {
			return null;
		}
		return buildFtpUri(server);
	}

	public static void saveCredentials(Context context, String host, String user, String password, byte[] key) throws CipherException {
		// A null or empty host stores nothing. The value is hex text so it fits a string
		// preference.
		if (host != null && !host.isEmpty()) {
			String credKey = Uri.encode(user)+"@"+host;

			byte[] iv = AesCipher.generateIv();
			byte[] crypted = AesCipher.encrypt(key, iv, password.getBytes());

			// stored as hex of IV followed by hex of the encrypted password
			SharedPreferences settings = context.getSharedPreferences("ftp", 0);
			settings.edit().putString(credKey, HexUtils.toHex(iv)+HexUtils.toHex(crypted)).apply();
		}
	}

	public static void removeCredentials(Context context, String host, String user) {
		if (host != null && !host.isEmpty()) {
			String credKey = Uri.encode(user)+"@"+host;
			SharedPreferences settings = context.getSharedPreferences("ftp", 0);
			settings.edit().remove(credKey).apply();
		}
	}

	public static String loadPassword(Context context, String host, String user, byte[] key) throws CipherException {
		String user1 = Uri.encode(user);
		return readStoredPassword(context, user1+"@"+host, key);
	}

	private static String readStoredPassword(Context context, String credKey, byte[] key) throws CipherException {
		SharedPreferences settings = context.getSharedPreferences("ftp", 0);
		String cred = settings.getString(credKey, null);
		if (cred != null) {
			byte[] data = HexUtils.fromHex(cred);
			if (data != null) {
				// first 16 bytes are the IV
				byte[] iv = Arrays.copyOf(data, 16);
				// Everything after the 16-byte IV is ciphertext. A missing entry, or hex for which
				// fromHex gives null, yields null, while a failed decryption throws
				// CipherException to the caller.
				byte[] enc = Arrays.copyOfRange(data, 16, data.length);
				byte[] dec = AesCipher.decrypt(key, iv, enc);
				return new String(dec);
			}
		}
		return null;
	}

	public static byte[] getKey() {
		// Builds a fresh array of keyHead followed by keyTail on each call, so callers may change
		// it without touching the constants.
		byte[] skey = new byte[keyHead.length+keyTail.length];
		System.arraycopy(keyHead, 0, skey, 0, keyHead.length);
		System.arraycopy(keyTail, 0, skey, keyHead.length, keyTail.length);
		return skey;
	}
}
