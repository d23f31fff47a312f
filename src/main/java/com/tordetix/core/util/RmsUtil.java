/*
 * Keeps named byte blobs as Android files. Every method is synchronized on the class, so loads,
 * saves and deletes never interleave.
 */
package com.tordetix.core.util;

import com.tordetix.android.GameActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Record stores, one file per store: files/rms/&lt;name&gt; in the app's private files dir, holding
 * the store's bytes as they are. A save writes a temporary file and renames it over the old one.
 */
public class RmsUtil {
	private static File dir() {
		File dir = new File(GameActivity.DEFAULT_ACTIVITY.getFilesDir(), "rms");
		dir.mkdirs();
		return dir;
	}

	/** The store's bytes, or null when there is no such store. */
	public static synchronized byte[] loadRMSFile(String name) throws IOException {
		File file = new File(dir(), name);
		// null means there is no store, which is distinct from a store saved with zero bytes.
		if(!file.exists()) {
			return null;
		}
		FileInputStream in = new FileInputStream(file);
		try {
			// Reads the whole file into memory; the stream is closed even if reading throws.
			return Zip.readAll(in);
		} finally {
			in.close();
		}
	}

	public static synchronized void saveRMSFile(String name, byte[] data) throws IOException {
		File dir = dir();
		File tmp = new File(dir, name + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		// If the rename fails, an IOException is raised and name.tmp stays on disk.
		if(!tmp.renameTo(new File(dir, name))) {
			throw new IOException("cannot save record store " + name);
		}
	}

	public static synchronized void deleteRMSFile(String name) {
		new File(dir(), name).delete();
	}
}
