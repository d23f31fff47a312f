/*
 * Round-trips every field type through UASegment: written to one segment, then read in the same
 * order from a second one built on the first one's type and payload. It also checks that reset
 * rewinds the read position, and that a length running past the payload fails.
 */
package com.tordetix.core.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class UASegmentTest {
	@Test
	public void fieldsComeBackInOrderAndResetRewinds() throws Exception {
		UASegment out = new UASegment(-1);
		out.writeInt(0x12345678);
		out.writeShort((short) -2);
		out.writeString("名字");
		// The boolean is read back as the byte 1.
		out.writeBoolean(true);
		out.writeBytes(new byte[] {1, 2, 3});
		// A short count comes first, then that many shorts, which is how readShorts gets {7, 9}.
		out.writeShort((short) 2);
		out.writeShort((short) 7);
		out.writeShort((short) 9);
		out.writeInt(5);

		// The reading segment takes the type and payload from the written one, so the type -1
		// carries over.
		UASegment in = new UASegment(out.type, out.getPayload());
		assertEquals(-1, in.type);
		assertEquals(0x12345678, in.readInt());
		assertEquals(-2, in.readShort());
		assertEquals("名字", in.readString());
		assertEquals(1, in.readByte());
		assertArrayEquals(new byte[] {1, 2, 3}, in.readBytes());
		assertArrayEquals(new short[] {7, 9}, in.readShorts());
		assertEquals(5, in.readInt());
		// After the rewind, the first byte is the top byte of the big-endian 0x12345678, which is
		// 0x12.
		in.reset();
		assertEquals(0x12, in.readUnsignedByte());
	}

	@Test(expected = RuntimeException.class)
	public void readingPastTheEndFails() {
		// The first four bytes, read as a length, ask for 9 bytes while only 1 remains.
		new UASegment(0x65, new byte[] {0, 0, 0, 9, 1}).readBytes();
	}
}
