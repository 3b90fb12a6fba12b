/*
 * Keeps SMB share settings as JSON (domain, a serverSharePath such as "server/share/dir", and
 * username), turns them into smb URIs, and stores each password AES-encrypted in the "smb" shared
 * preferences. The preference key is the URL-encoded domain plus ";" when a domain is given, then
 * the encoded user, "@" and the first path component. That key equals the encoded authority of the
 * URI buildSmbUri makes, which lets parseSessionFromUri read the password back from a URI alone.
 * saveCredentials, removeCredentials and loadPassword do nothing, or return null, when the path
 * has fewer than two components.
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
import jcifs.smb.NtlmPasswordAuthentication;

public class SmbHelper {

	private static final byte[] keyHead;
	private static final byte[] keyTail;

	static {
		keyHead = HexUtils.fromHex("e63c142cb8c693e2e30f");
		keyTail = HexUtils.fromHex("03a30550f5ad");
	}

	public static JSONObject buildSmbJson(String domain, String serverSharePath, String username) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("domain", domain);
		json.put("serverSharePath", serverSharePath);
		json.put("username", username);
		return json;
	}

	public static Uri buildSmbUri(JSONObject server) {
		String path;
		String domain = null;
		String user = null;
		try {
			path = server.getString("serverSharePath");
			// split drops trailing empty strings, so "nas" and "nas/" both give one component and
			// the method returns null; "nas/photos" is the shortest accepted form.
			String[] components = path.split("/");
			if (components.length < 2) {
				return null;
			}
		} catch (JSONException e1) {
			return null;
		}
		try {
			domain = server.getString("domain");
		} catch (JSONException e1) {
		}
		try {
			user = server.getString("username");
		} catch (JSONException e1) {
		}
		String uriString = "smb://";
		if (user != null) {
			if (domain != null && !domain.isEmpty()) {
				uriString += Uri.encode(domain)+";";
			}
			uriString += Uri.encode(user)+"@";
		}
		uriString += path;
		return Uri.parse(uriString);
	}

	public static Uri parseSmbUri(String smbHost) {
		JSONObject server;
		try {
			server = new JSONObject(smbHost);
		} catch (JSONException e) {
			return null;
		}
		return buildSmbUri(server);
	}

	public static void saveCredentials(Context context, String domain, String serverSharePath, String user, String password, byte[] key) throws CipherException {
		// The key is built before the path check, but nothing is written when the path lacks a
		// share part.
		String credKey = "";
		if (domain != null && !domain.isEmpty()) {
			credKey += Uri.encode(domain)+";";
		}
		credKey += Uri.encode(user)+"@";
		String[] components = serverSharePath.split("/");
		if (components.length < 2) {
			return;
		}
		credKey += components[0];

		byte[] iv = AesCipher.generateIv();
		byte[] crypted = AesCipher.encrypt(key, iv, password.getBytes());

		// stored as hex of IV followed by hex of the encrypted password
		SharedPreferences settings = context.getSharedPreferences("smb", 0);
		settings.edit().putString(credKey, HexUtils.toHex(iv)+HexUtils.toHex(crypted)).apply();
	}

	public static void removeCredentials(Context context, String domain, String serverSharePath, String user) {
		// A null or empty path removes nothing.
		if (serverSharePath != null && !serverSharePath.isEmpty()) {
			String credKey = "";
			if (domain != null && !domain.isEmpty()) {
				credKey += Uri.encode(domain)+";";
			}
			credKey += Uri.encode(user)+"@";
			String[] components = serverSharePath.split("/");
			if (components.length < 2) {
				return;
			}
			credKey += components[0];

			SharedPreferences settings = context.getSharedPreferences("smb", 0);
			settings.edit().remove(credKey).apply();
		}
	}

	public static String loadPassword(Context context, String domain, String serverSharePath, String user, byte[] key) throws CipherException {
		String credKey = "";
		if (domain != null && !domain.isEmpty()) {
			credKey += Uri.encode(domain)+";";
		}
		credKey += Uri.encode(user)+"@";
		String[] components = serverSharePath.split("/");
		if (components.length < 2) {
			return null;
		}
		credKey += components[0];
		return readStoredPassword(context, credKey, key);
	}

	/**
	 * The part before "@" is split on ";". With more than one ";", or with no "@", both domain and
	 * user stay null. The whole encoded authority is the preference key, matching the
	 * "domain;user@server" form. A decryption failure gives a session with a null password.
	 */
	public static NtlmPasswordAuthentication parseSessionFromUri(Context context, Uri smbUri, byte[] key) {
		String authentity = smbUri.getEncodedUserInfo();
		// The -1 limit keeps an empty trailing part, so "WORK;" yields domain WORK and an empty
		// user rather than a single component.
		String[] components = authentity == null ? new String[0] : authentity.split(";", -1);
		String user = null;
		String domain = null;
		if (components.length == 1) {
			user = Uri.decode(components[0]);
		} else if (components.length == 2) {
			domain = Uri.decode(components[0]);
			user = Uri.decode(components[1]);
		}
		String password;
		try {
			password = readStoredPassword(context, smbUri.getEncodedAuthority(), key);
		} catch (CipherException e) {
			password = null;
		}
		return new NtlmPasswordAuthentication(domain, user, password);
	}

	private static String readStoredPassword(Context context, String credKey, byte[] key) throws CipherException {
		SharedPreferences settings = context.getSharedPreferences("smb", 0);
		String cred = settings.getString(credKey, null);
		if (cred != null) {
			byte[] data = HexUtils.fromHex(cred);
			if (data != null) {
				// first 16 bytes are the IV
				byte[] iv = Arrays.copyOf(data, 16);
				// A missing entry, or hex for which fromHex gives null, yields null; a failed
				// decryption throws CipherException.
				byte[] enc = Arrays.copyOfRange(data, 16, data.length);
				byte[] dec = AesCipher.decrypt(key, iv, enc);
				return new String(dec);
			}
		}
		return null;
	}

	public static String getServerRoot(String directory) {
		String root = null;
		int slashcount = 0;
		for (int i=0; i<directory.length(); i++) {
			if (directory.charAt(i) == '/') {
				slashcount++;
			}
			if (slashcount == 4) {
				root = directory.substring(0, i+1);
				break;
			}
		}
		return root;
	}

	public static byte[] getKey(Context context) {
		// Returns a fresh array of keyHead followed by keyTail on each call; these are the same
		// hex constants FtpHelper uses.
		byte[] skey = new byte[keyHead.length+keyTail.length];
		System.arraycopy(keyHead, 0, skey, 0, keyHead.length);
		System.arraycopy(keyTail, 0, skey, keyHead.length, keyTail.length);
		return skey;
	}
}
