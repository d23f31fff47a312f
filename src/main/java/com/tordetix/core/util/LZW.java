/*
 * Compresses bytes into a length header plus 12-bit codes, building a dictionary keyed by (prefix
 * code, next byte).
 */
package com.tordetix.core.util;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * LZW compression of the version-sync list (ResourceManager.syncVersion).
 * Format: int length of the original data (big-endian), then 12-bit codes packed high bits
 * first, two codes in three bytes, the last half byte zero when the count is odd. Codes 0..255
 * are the single bytes; each code written adds the next code (256 on) for that string plus the
 * first byte of the following one. When code 4095 has been added, the next code written restarts
 * the table at 256 instead of adding one.
 * compress returns null when that does not make the data shorter, and the caller sends it plain.
 */
public class LZW {
	private static final int MAX_CODE = 4096;

	public static byte[] compress(byte[] data) {
		if(data == null || data.length == 0) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = data.length;
		out.write(len >>> 24);
		out.write(len >>> 16);
		out.write(len >>> 8);
		out.write(len);

		Hashtable table = new Hashtable();
		int next = 256;
		int pending = -1;	// a code waiting for its partner in the three-byte pair
		int w = data[0] & 0xff;
		// Runs one index past the end so that the final match is flushed.
		for(int i = 1; i <= len; i++) {
			if(i < len) {
				int c = data[i] & 0xff;
				// Key packs the code and the byte; w stays below 4096, so each pair gets a unique
				// int.
				Integer known = (Integer)table.get(new Integer(w << 8 | c));
				if(known != null) {
					w = known.intValue();
					continue;
				}
				if(next < MAX_CODE) {
					table.put(new Integer(w << 8 | c), new Integer(next++));
				} else {
					// Once 4096 codes exist, the table empties instead of growing.
					table.clear();
					next = 256;
				}
				pending = writeCode(out, pending, w);
				w = c;
			} else {
				pending = writeCode(out, pending, w);
			}
		}
		if(pending >= 0) {
			out.write(pending >> 4);
			out.write((pending & 0xf) << 4);
		}
		byte[] result = out.toByteArray();
		// A 3-byte input already needs a 4-byte header, so it always yields null.
		return result.length < len ? result : null;
	}

	/**
	 * Holds the first code of a pair and returns it. On the second code it writes both, e.g. 0x123
	 * and 0x456 become 0x12, 0x34, 0x56, and returns -1.
	 */
	private static int writeCode(ByteArrayOutputStream out, int pending, int code) {
		if(pending < 0) {
			return code;
		}
		out.write(pending >> 4);
		out.write((pending & 0xf) << 4 | code >> 8);
		out.write(code);
		return -1;
	}
}
