/*
 * Reads the five head values from an animate set's extension block, each a signed short, in the
 * order index, x, y, width, height, which differs from the order the fields are declared in.
 */
package com.tordetix.core.image;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The head icon: the animate drawn for it and the clip around it. Fields: short headAnimateIndex,
 * headX, headY (the icon's top-left relative to the animate anchor), headWidth, headHeight.
 */
public class HeadExtension extends PipAnimateSetExtension
{
	public int headAnimateIndex;
	public int headWidth;
	public int headHeight;
	public int headX;
	public int headY;

	protected void read(DataInputStream in) throws IOException
	{
		headAnimateIndex = in.readShort();
		headX = in.readShort();
		headY = in.readShort();
		headWidth = in.readShort();
		headHeight = in.readShort();
	}
}
