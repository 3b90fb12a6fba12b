/*
 * Keeps the configured FTP servers as a set of JSON strings in private shared preferences, while
 * FtpHelper stores the passwords separately. getServers hands out a copy of the set, and each
 * change writes the whole set back. isFtpsUrl picks the client type by matching a URL's prefix
 * against the URIs of servers marked ftps.
 */
package eu.brisario.android.commons.ftp;

import android.content.Context;
import android.content.SharedPreferences;

import eu.brisario.android.commons.util.FtpHelper;
import eu.brisario.crypto.CipherException;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FtpServers {
	private static String serversKey = "ftpServers";
	
	public static boolean isFtpsUrl(Context context, String url) throws JSONException {
		for (String serverConfig : getServers(context)) {
			JSONObject serverObject = new JSONObject(serverConfig);
			// getBoolean throws JSONException when a stored entry lacks "ftps", and that ends the
			// whole lookup.
			boolean ftps = serverObject.getBoolean("ftps");
			if (ftps) {
				String serverUrl = FtpHelper.buildFtpUri(serverObject).toString();
				if (url.startsWith(serverUrl)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static void addServer(Context context, String host, String path, String userName, String password, boolean ftps) throws CipherException, JSONException {
		Set<String> servers = getServers(context);
		// Entries are compared as whole JSON strings, so an identical configuration is kept once,
		// and removeServer must rebuild exactly the same string. The config is saved before the
		// credentials, so a failing credential save leaves it stored.
		servers.add(FtpHelper.toJsonConfig(host, path,
				userName, ftps).toString());
		saveServers(context, servers);
		FtpHelper.saveCredentials(context, host, userName, password,
				FtpHelper.getKey());		
	}
	
	public static void removeServer(Context context, String host, String path, String username, boolean ftps) throws JSONException {
		Set<String> servers = getServers(context);
		servers.remove(FtpHelper.toJsonConfig(host, path,
				username, ftps).toString());
		saveServers(context, servers);
		// remove credentials only if there is no server configuration with the same host and username left
		boolean found = false;
		for (String serverConfig : servers) {
			JSONObject serverObject = new JSONObject(serverConfig);
			if (serverObject.getString("server").equals(host) && serverObject.getString("username").equals(username)) {
				found = true;
				break;
			}
		}
		if (!found) {
			FtpHelper.removeCredentials(context, host, username);
		}
	}
	
	public static Set<String> getServers(Context context) {
		Set<String> set = getPreferences(context).getStringSet(serversKey, null);
		if (set == null) {
			set = new HashSet<String>();
		} else {
			// The set from SharedPreferences must not be modified, so a copy is returned; with
			// nothing stored the result is an empty set.
			set = new HashSet<String>(set);
		}
		return set;
	}
	
	private static void saveServers(Context context, Set<String> servers) {
		getPreferences(context).edit().putStringSet(serversKey, servers).apply();
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("FTPServers", Context.MODE_PRIVATE);
	}

}
