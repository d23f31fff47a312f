/*
 * Shared output state: a byte buffer and how many bytes are filled.
 */
package com.torsaria.login.codec;

abstract class Coder
{
  public byte[] buffer;
  public int length;
}
