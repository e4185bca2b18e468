/*
 * Groups unrelated static helpers: a timestamp string, an MD5-based digest string, a one-button
 * alert, a callback base class and a check for an installed package.
 */
package com.fenralio.android.allways.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {
	/**
	 * 현재 날자를 리턴 한다..
	 */
	public static String getyyyyMMddHHmmss() {

		// Uses the device's default time zone and locale and returns 14 digits, year through
		// second, with no separators.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static String encrypt(String s)// MD5 해시를 16진수 문자열로 만든 뒤 Base64 로 인코딩
	{
		String MD5 = "MD5";
		String sha = "";
		try {
			MessageDigest sh = MessageDigest.getInstance(MD5);
			sh.reset();
			sh.update(s.getBytes());
			byte byteData[] =sh.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Masking with 0xFF turns a negative byte such as -16 into 240, giving "f0". A
				// small byte such as 10 gives "a", which is padded below to "0a", so each byte
				// yields exactly two hex digits.
				String  hex = Integer.toHexString(0xFF & byteData[i]);
				if (hex.length() == 1)
					hex = "0" + hex;
				sb.append(hex);
			}
			sha = sb.toString();
			
			// The 16-byte digest becomes 32 hex characters and then 44 Base64 characters.
			// Base64.DEFAULT also appends a trailing line break, which ends up in the returned
			// string.
			byte[] encode = Base64.encode(sha.getBytes(), Base64.DEFAULT);
			sha = new String(encode);
		} catch (NoSuchAlgorithmException e) {
			sha = "";
		}
		return sha;
	}

	public static void AlertDialog(String title, String message, Context context) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setMessage(message);
		alertDialog.setPositiveButton( android.R.string.ok, null);
		alertDialog.setTitle(title);
		alertDialog.show();

	}

    /**
     * Both methods are empty, so subclasses override only the events they need.
     */
    public static abstract class AsyncCallback
    {
        public void OnReceive(String data){}

        public void OnError(String error){}
    }

	public static boolean isPackageInstalled(Context context,
			String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			// Only a missing package counts as not installed, and the stack trace is printed even
			// in that expected case.
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
