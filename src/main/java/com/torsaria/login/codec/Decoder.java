package com.torsaria.login.codec;

/**
 * Base-64 decoder used by Base64Codec for the account files. Both the standard ('+', '/') and
 * the URL-safe ('-', '_') alphabet are read whatever the flags, so a record written with flags 0
 * reads back with flags 8. Line ends and spaces are skipped, '=' ends the data, and any other
 * character makes process return false.
 */
public class Decoder extends Coder
{
	public Decoder(int flags, byte[] output)
	{
		buffer = output;
	}

	private static int value(int c)
	{
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		if (c >= '0' && c <= '9')
			return c - '0' + 52;
		if (c == '+' || c == '-')
			return 62;
		if (c == '/' || c == '_')
			return 63;
		return -1;
	}

	public boolean process(byte[] input, int offset, int len, boolean finish)
	{
		int op = 0;
		int bits = 0;
		int count = 0;
		for (int p = offset; p < offset + len; p++)
		{
			int c = input[p] & 0xff;
			if (c == '\n' || c == '\r' || c == ' ' || c == '\t')
				continue;
			if (c == '=')
				break;
			int v = value(c);
			if (v < 0)
				return false;
			bits = (bits << 6) | v;
			if (++count == 4)
			{
				buffer[op++] = (byte) (bits >> 16);
				buffer[op++] = (byte) (bits >> 8);
				buffer[op++] = (byte) bits;
				bits = 0;
				count = 0;
			}
		}
		// A tail of 2 or 3 characters holds 1 or 2 bytes; a single character is not valid.
		if (count == 1)
			return false;
		if (count == 2)
			buffer[op++] = (byte) (bits >> 4);
		else if (count == 3)
		{
			buffer[op++] = (byte) (bits >> 10);
			buffer[op++] = (byte) (bits >> 2);
		}
		length = op;
		return true;
	}
}
