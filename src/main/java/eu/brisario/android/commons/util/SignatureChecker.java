/*
 * Returns true only when this app and package com.example.pros have matching signatures; any other
 * checkSignatures result, including an unknown package, gives false.
 */
package eu.brisario.android.commons.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class SignatureChecker {
	public static boolean isSameSignature(Context context) {
		PackageManager pm = context.getPackageManager();
		int result = pm.checkSignatures(context.getPackageName(), "com.example.pros");
		return result == PackageManager.SIGNATURE_MATCH;
	}
}
