/*
 * Wraps an ImageSet of map tiles. A PNG or JPEG sheet is cut into a grid of package-sized tiles;
 * any other data keeps its own frames. Drawing and binding are passed straight to the ImageSet.
 */
package com.tordetix.core.map;

import com.tordetix.core.image.ImageSet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One set of map tiles. A PNG sheet is cut into tiles of the package's tile size, row by row; a
 * PIP keeps its own frames.
 */
public class LandformImage
{
	private ImageSet tiles;

	public LandformImage(byte[] data, int tileWidth, int tileHeight) throws IOException
	{
		tiles = new ImageSet(data);
		// The first byte of a PNG (0x89) or a JPEG (0xff) marks a plain sheet; anything else is
		// taken as PIP data.
		if (data[0] == (byte) 0x89 || data[0] == (byte) 0xff)
		{
			Image sheet = tiles.img[0];
			// Example: a 128x64 sheet with 32x32 tiles gives 2 rows and 4 columns, so 8 tiles. Any
			// remainder strip is dropped.
			tiles.initSimpleFrameSet(sheet, tileWidth, tileHeight, sheet.getHeight() / tileHeight, sheet.getWidth() / tileWidth);
		}
	}

	public int getFrameCount()
	{
		return tiles.getFrameCount();
	}

	public void bindTexture(String name)
	{
		tiles.bindTexture("map", name);
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int trans)
	{
		tiles.drawFrame(g, frame, x, y, trans);
	}
}
