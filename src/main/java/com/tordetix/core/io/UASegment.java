/*
 * A protocol message whose payload is written or read through wrapped Data streams. A sending
 * segment builds its payload in a byte buffer, and getPayload snapshots it. A received segment
 * reads from a stream over its payload array. Read calls on a writing segment first freeze what
 * was written so far. All read errors are turned into unchecked exceptions, so handlers need no
 * throws clause. Write calls pass the IOException on.
 */
package com.tordetix.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One message of the game protocol: an opcode (type, signed; -1 is the server's error notice) and
 * a payload. A segment made with UASegment(type) is written and sent; one made with
 * UASegment(type, payload) was received and is read from the start of the payload.
 *
 * Payload fields, big-endian (DataInput/DataOutput): byte, ubyte, short, int as usual;
 * boolean = 1 byte; String = writeUTF (u16 length + modified UTF-8); byte[] = int length + bytes;
 * short[] = short count + shorts. Reading past the end throws a RuntimeException.
 */
public class UASegment {
	public int type;
	/**
	 * Set by whoever consumes the segment. SegmentManager checks it after the game handler to
	 * decide whether the scripts get the segment too.
	 */
	public boolean handled;

	private ByteArrayOutputStream bos;
	private DataOutputStream dos;

	private byte[] payload;
	private ByteArrayInputStream bis;
	private DataInputStream dis;

	public UASegment(int type) {
		this.type = type;
		bos = new ByteArrayOutputStream();
		dos = new DataOutputStream(bos);
	}

	public UASegment(int type, byte[] payload) {
		this.type = type;
		this.payload = payload;
		bis = new ByteArrayInputStream(payload);
		dis = new DataInputStream(bis);
	}

	/** The payload: what was received, or what has been written so far. */
	public byte[] getPayload() {
		return payload != null ? payload : bos.toByteArray();
	}

	private DataInputStream in() {
		if(dis == null) {
			// a segment built for writing reads back what was written
			payload = bos.toByteArray();
			bis = new ByteArrayInputStream(payload);
			dis = new DataInputStream(bis);
		}
		return dis;
	}

	private static RuntimeException fail(IOException e) {
		return new RuntimeException("segment read: " + e);
	}

	public byte readByte() {
		try {
			return in().readByte();
		} catch(IOException e) {
			throw fail(e);
		}
	}

	public int readUnsignedByte() {
		try {
			return in().readUnsignedByte();
		} catch(IOException e) {
			throw fail(e);
		}
	}

	public short readShort() {
		try {
			return in().readShort();
		} catch(IOException e) {
			throw fail(e);
		}
	}

	public short[] readShorts() {
		// The count is a signed short. Example: bytes 00 02 00 05 FF FF give {5, -1}.
		short[] values = new short[readShort()];
		for(int i = 0; i < values.length; i++) {
			values[i] = readShort();
		}
		return values;
	}

	public int readInt() {
		try {
			return in().readInt();
		} catch(IOException e) {
			throw fail(e);
		}
	}

	public String readString() {
		try {
			return in().readUTF();
		} catch(IOException e) {
			throw fail(e);
		}
	}

	public byte[] readBytes() {
		try {
			// The length is a signed int. A negative length fails as "bad length" rather than with
			// the stream's own exception.
			byte[] data = new byte[in().readInt()];
			// dis is already set by the in() call on the line above.
			dis.readFully(data);
			return data;
		} catch(IOException e) {
			throw fail(e);
		} catch(NegativeArraySizeException e) {
			throw new RuntimeException("segment read: bad length");
		}
	}

	/** Rewinds reading to the start of the payload. */
	public void reset() {
		// in() is called first so that a segment built for writing also has a read stream.
		// ByteArrayInputStream.reset goes back to its mark, which is position 0 when no mark is
		// set, and DataInputStream keeps no buffer of its own.
		in();
		bis.reset();
	}

	public void writeShort(short v) throws IOException {
		dos.writeShort(v);
	}

	public void writeInt(int v) throws IOException {
		dos.writeInt(v);
	}

	public void writeString(String s) throws IOException {
		dos.writeUTF(s);
	}

	public void writeBoolean(boolean b) throws IOException {
		dos.writeBoolean(b);
	}

	public void writeBytes(byte[] data) throws IOException {
		// The int length prefix is what readBytes reads first.
		dos.writeInt(data.length);
		dos.write(data);
	}
}
