/*
 * String helpers for file-like URLs: file extension, replacing the last segment, a base path two
 * levels up, and the shared prefix of several URIs. Content URIs carry their document path
 * percent-encoded, so for them the code cuts at "%2F" and "%3A" rather than at '/'.
 */
package eu.brisario.android.commons.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Collection;

import eu.brisario.exif.ExifUtils;

public class UriUtils {

	/**
	 * For file, dbx, smb and onedrv paths, the text after the last "." of the last path segment is
	 * returned as is, or "" if that segment has none. Other URLs go through MimeTypeMap.
	 */
	public static String getFileExtension(String path) {
		if (path.startsWith("file") || path.startsWith("dbx") || path.startsWith("smb") || path.startsWith("onedrv")) {
			int ix = path.lastIndexOf('.');
			if (ix != -1 && ix > path.lastIndexOf('/')) {
				return path.substring(ix+1);
			} else {
				return "";
			}
		}
		return MimeTypeMap.getFileExtensionFromUrl(path);
	}

	public static String replaceLastSegment(String url, String filename) {
		int ix = url.lastIndexOf('/');
		if (ix != -1) {
			if (ix == url.length()-1) {
				int ix2 = url.substring(0, url.length()-1).lastIndexOf('/');
				if (ix2 != -1) {
					return url.substring(0, ix2+1)+filename+"/";
				}
			} else {
				return url.substring(0, ix+1)+filename;
			}
		}
		return null;
	}

	public static String getBasePath(String startUrl) {
		if (startUrl != null) {
			if (startUrl.startsWith("content")) {
				// For ...primary%3ADCIM%2FCam%2Fx.jpg the result is ...primary%3ADCIM%2F. With
				// only one %2F, it falls back to the part up to and including %3A.
				int ix = startUrl.lastIndexOf("%2F");
				if (ix != -1) {
					String path = startUrl.substring(0, ix);
					ix = path.lastIndexOf("%2F");
					if (ix != -1) {
						return path.substring(0, ix+3);
					} else {
						ix = path.lastIndexOf("%3A");
						if (ix != -1) {
							return path.substring(0, ix+3);
						}
					}
				}
			} else {
				int ix = startUrl.lastIndexOf('/');
				if (ix != -1) {
					String path = startUrl.substring(0, ix);
					ix = path.lastIndexOf('/');
					if (ix != -1) {
						path = path.substring(0, ix+1);
						// skip file:/// type
						int cnt = path.length()-path.replace("/", "").length();
						if (cnt >= 3) {
							return path;
						}
					}
				}
			}
		}
		return null;
	}

	public static String commonPrefix(Collection<Uri> uris) {
		String prefix = null;
		for (Uri uri : uris) {
			if (prefix == null) {
				prefix = uri.toString();
			} else {
				int len = ExifUtils.commonPrefixLength(prefix, uri.toString());
				prefix = prefix.substring(0, len);
				// cut back to the last complete path segment
				if (uri.getScheme().equals("content")) {
					int ix = prefix.lastIndexOf("%2F");
					if (ix != -1) {
						prefix = prefix.substring(0, ix+3);
					}
				} else {
					int ix = prefix.lastIndexOf('/');
					if (ix != -1) {
						prefix = prefix.substring(0, ix+1);
					}
				}
			}
		}
		return prefix;
	}
}
