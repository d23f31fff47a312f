package com.torsaria.login.codec;

/**
 * Base-64 encoder used by Base64Codec for the account files. Flags follow the usual layout:
 * 1 no '=' padding, 2 no line breaks, 4 CRLF line ends, 8 URL-safe alphabet ('-' and '_').
 * With wrapping, a line end follows every 76 characters and the last line.
 * Each call encodes the whole input it is given (Base64Codec always passes finish=true).
 */
public class Encoder extends Coder
{
	private static final byte[] STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	private static final byte[] URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();

	public boolean padding;
	public boolean wrapLines;
	public boolean useCrLf;
	private byte[] alphabet;

	public Encoder(int flags, byte[] output)
	{
		buffer = output;
		padding = (flags & 1) == 0;
		wrapLines = (flags & 2) == 0;
		useCrLf = (flags & 4) != 0;
		alphabet = (flags & 8) != 0 ? URL_SAFE : STANDARD;
	}

	public boolean process(byte[] input, int offset, int len, boolean finish)
	{
		int op = 0;
		int lineChars = 0;
		int end = offset + len;
		for (int p = offset; p < end; p += 3)
		{
			int n = end - p;
			int v = (input[p] & 0xff) << 16;
			if (n > 1)
				v |= (input[p + 1] & 0xff) << 8;
			if (n > 2)
				v |= input[p + 2] & 0xff;
			buffer[op++] = alphabet[(v >> 18) & 63];
			buffer[op++] = alphabet[(v >> 12) & 63];
			if (n > 1)
				buffer[op++] = alphabet[(v >> 6) & 63];
			else if (padding)
				buffer[op++] = '=';
			if (n > 2)
				buffer[op++] = alphabet[v & 63];
			else if (padding)
				buffer[op++] = '=';
			lineChars += 4;
			if (wrapLines && (lineChars == 76 || p + 3 >= end))
			{
				if (useCrLf)
					buffer[op++] = '\r';
				buffer[op++] = '\n';
				lineChars = 0;
			}
		}
		length = op;
		return true;
	}
}
