/*
 * Reads a set of touch outlines from an animate set's extension block. Each edge applies to a
 * range of animates and gives, for each pixel row from beginY down, a horizontal span. beginX and
 * endX each hold height entries, one pair read per row.
 */
package com.tordetix.core.image;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Touch shapes. Fields: byte edgeCount; per edge: short beginAnimateIndex, endAnimateIndex (-1 =
 * open, end exclusive), beginY, height; then per row: short beginX, endX (exclusive), relative to
 * the animate anchor.
 */
public class EdgeExtension extends PipAnimateSetExtension
{
	public Edge[] edges;

	public static class Edge
	{
		public int beginAnimateIndex;
		public int endAnimateIndex;
		public int beginY;
		public int height;
		public int[] beginX;
		public int[] endX;
	}

	protected void read(DataInputStream in) throws IOException
	{
		// The count is an unsigned byte, so a set has at most 255 edges.
		edges = new Edge[in.readUnsignedByte()];
		for (int i = 0; i < edges.length; i++)
		{
			Edge e = new Edge();
			e.beginAnimateIndex = in.readShort();
			e.endAnimateIndex = in.readShort();
			e.beginY = in.readShort();
			e.height = in.readShort();
			// A negative height makes this array allocation throw, which ends the read.
			e.beginX = new int[e.height];
			e.endX = new int[e.height];
			for (int j = 0; j < e.height; j++)
			{
				e.beginX[j] = in.readShort();
				e.endX[j] = in.readShort();
			}
			edges[i] = e;
		}
	}
}
