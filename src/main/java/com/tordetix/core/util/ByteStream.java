package com.tordetix.core.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stream helpers. Strings are DataOutput.writeUTF's form: u16 length, modified UTF-8.
 */
public class ByteStream {
	public static String readUTF(DataInputStream dis) throws IOException {
		return dis.readUTF();
	}
}
