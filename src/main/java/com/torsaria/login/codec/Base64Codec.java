/*
 * Static Base64 helpers that size an output array, run a Decoder or Encoder over the input in one
 * final pass, and return the bytes. decode trims its buffer to the decoded length, while encode
 * works out the exact length up front.
 */
package com.torsaria.login.codec;

import java.io.UnsupportedEncodingException;

public class Base64Codec
{
  private Base64Codec()
  {
  }

  public static byte[] decode(String input, int flags)
  {
    return decode(input.getBytes(), flags);
  }

  public static byte[] decode(byte[] input, int flags)
  {
    return decode(input, 0, input.length, flags);
  }

  public static byte[] decode(byte[] input, int offset, int len, int flags)
  {
    // Four input characters give at most three bytes, so this bound is never too small, and a
    // shorter result is trimmed below.
    Decoder decoder = new Decoder(flags, new byte[3 * len / 4]);
    if (!decoder.process(input, offset, len, true))
      throw new IllegalArgumentException("bad base-64");
    int i = decoder.length;
    byte[] output;
    if (i == decoder.buffer.length)
    {
      output = decoder.buffer;
    }
    else
    {
      output = new byte[decoder.length];
      byte[] buffer = decoder.buffer;
      System.arraycopy(buffer, 0, output, 0, decoder.length);
    }
    return output;
  }

  public static String encodeToString(byte[] input, int flags)
  {
    try
    {
      byte[] encoded = encode(input, flags);
      return new String(encoded, "US-ASCII");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new AssertionError(e);
    }
  }

  public static byte[] encode(byte[] input, int offset, int len, int flags)
  {
    Encoder encoder = new Encoder(flags, null);
    // Example: 5 bytes give 4 characters for the full group, then 4 more with padding (8 in all)
    // or 3 without (7).
    int i = len / 3 * 4;
    if (encoder.padding)
    {
      if (len % 3 > 0)
        i += 4;
    }
    else
    {
      switch (len % 3)
      {
      case 1:
        i += 2;
        break;
      case 2:
        i += 3;
        break;
      default:
        break;
      }
    }
    // one line break after every 57 input bytes
    if ((encoder.wrapLines) && (len > 0))
    {
      // One break per started 57-byte block: 100 bytes give 1 + 99 / 57 = 2 breaks, each two bytes
      // long when CRLF is used.
      int k = 1 + (len - 1) / 57;
      int m;
      if (encoder.useCrLf)
        m = 2;
      else
        m = 1;
      i += m * k;
    }
    encoder.buffer = new byte[i];
    encoder.process(input, offset, len, true);
    assert encoder.length == i;
    return encoder.buffer;
  }

  public static byte[] encode(byte[] input, int flags)
  {
    return encode(input, 0, input.length, flags);
  }
}
