/*
 * Loads a file packaged with the client from the Android assets, reading the whole asset stream
 * into a byte array. A name ending in ".gz" that is not found as given is looked up without that
 * suffix and gzip-compressed in memory. Every failure gives null instead of an exception.
 */
package com.tordetix.core.resource;

import com.tordetix.android.GameActivity;
import com.tordetix.core.util.Zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Files packaged with the client: the APK's assets folder (client.data, *_Android.etf.gz).
 * aapt keeps a packaged "X.gz" as the unpacked asset "X"; such a file is packed again on loading,
 * so callers get the gzip file they packaged.
 */
public class Res {
	/** The asset's bytes, or null when it is not packaged. */
	public static byte[] loadLocalResource(String name) {
		// The outer catch turns any failure, including one while re-compressing, into null.
		try {
			try {
				return read(GameActivity.DEFAULT_ACTIVITY.getAssets().open(name));
			} catch(IOException e) {
				// Only ".gz" names get the second lookup; any other missing asset is simply
				// absent.
				if(!name.endsWith(".gz")) {
					return null;
				}
				// Drops the three characters of ".gz", so "a_Android.etf.gz" is looked up as
				// "a_Android.etf".
				byte[] data = read(GameActivity.DEFAULT_ACTIVITY.getAssets().open(name.substring(0, name.length() - 3)));
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Closing the gzip stream before toByteArray writes its trailer, without which the
				// bytes would not form a complete gzip file.
				GZIPOutputStream gz = new GZIPOutputStream(bos);
				gz.write(data);
				gz.close();
				return bos.toByteArray();
			}
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Closes the stream in every case, even when Zip.readAll throws, so no asset handle is left
	 * open.
	 */
	private static byte[] read(InputStream in) throws IOException {
		try {
			return Zip.readAll(in);
		} finally {
			in.close();
		}
	}
}
