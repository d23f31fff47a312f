/*
 * Checks that Zip.inflate unpacks a plain GZIP stream and throws on null, and that LZW.compress
 * returns null unless its output is shorter. Seeded random bytes get null, while a repeated record
 * shrinks.
 */
package com.tordetix.core.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class ZipLzwTest {
	@Test
	public void inflateUnpacksGzipAndRefusesNull() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write("func start\n".getBytes("UTF-8"));
		gz.close();
		assertEquals("func start\n", new String(Zip.inflate(bos.toByteArray()), "UTF-8"));
		try {
			Zip.inflate(null);
			fail();
		} catch(Exception e) {
		}
	}

	@Test
	public void lzwGivesNullWhenNotShorter() {
		byte[] noise = new byte[64];
		new java.util.Random(7).nextBytes(noise);
		assertNull(LZW.compress(noise));
		byte[] list = new byte[600];
		for(int i = 0; i < list.length; i++) {
			// The pattern string is 15 characters long, so i % 15 repeats it 40 times over the 600
			// bytes.
			list[i] = (byte)"ui_main.etf\0\0\0\1".charAt(i % 15);
		}
		assertTrue(LZW.compress(list).length < list.length);
	}
}
