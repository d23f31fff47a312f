/*
 * Loads a PIP image from a stream: the PNG blocks are decoded at once, and a table of frame
 * rectangles is built. In plain mode the table holds whole blocks; in merged mode it holds
 * rectangles read from the stream. draw positions a frame by its anchor and takes one of two
 * paths. With a bound texture in OpenGL mode it hands the frame index to GLGraphics. Otherwise it
 * draws from the blocks, cutting out and caching frames that need a crop or a transform.
 * bindTexture must run before the texture path is used.
 */
package com.tordetix.core.image;

import com.tordetix.android.opengl.GLBitmap;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.android.opengl.GLTextureWrapper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A PIP image: frames cut from PNG blocks. Layout (big-endian):
 * <pre>
 * byte  mode          0 = every block is one whole frame, 1 = merged: frames are rectangles in the blocks
 * byte  blockCount    1..4 when merged (the frame info keeps the block index in 2 bits)
 * per block: int length, PNG bytes
 * mode 1: short frameCount; per frame: byte block, short x, short y, short w, short h
 * </pre>
 */
public class PipImage
{
	private Image[] blocks;
	/**
	 * The raw PNG bytes stay here after decoding, because bindTexture passes them on to GLBitmap.
	 */
	private byte[][] blockData;
	private boolean merged;
	/** Per frame: block, x, y, w, h. */
	private int[][] frames;
	private GLTextureWrapper texture;
	/**
	 * Cache of cut-out or transformed frame images, keyed by frame and transform. It is created on
	 * first need and never emptied.
	 */
	private Hashtable transBuffer;

	public PipImage(InputStream in) throws IOException
	{
		DataInputStream dis = new DataInputStream(in);
		merged = dis.readByte() == 1;
		int count = dis.readUnsignedByte();
		blocks = new Image[count];
		blockData = new byte[count][];
		for (int i = 0; i < count; i++)
		{
			blockData[i] = new byte[dis.readInt()];
			dis.readFully(blockData[i]);
			blocks[i] = Image.createImage(blockData[i], 0, blockData[i].length);
		}
		if (merged)
		{
			frames = new int[dis.readUnsignedShort()][];
			for (int i = 0; i < frames.length; i++)
			{
				// Masking with 3 keeps the block index in 0..3, matching the 2 bits that
				// getMergeFrameInfo gives it.
				frames[i] = new int[] {dis.readUnsignedByte() & 3, dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort()};
			}
		}
		else
		{
			frames = new int[count][];
			for (int i = 0; i < count; i++)
			{
				// Each block is its own frame at 0,0 with the block's natural size, so frame i
				// always uses block i.
				frames[i] = new int[] {i, 0, 0, blocks[i].getWidth(), blocks[i].getHeight()};
			}
		}
	}

	public boolean isMergeImage()
	{
		return merged;
	}

	public Image[] getMergeImage()
	{
		return blocks;
	}

	/** Pairs per frame: (block << 14 | x) << 16 | y, then w << 16 | h. */
	public int[] getMergeFrameInfo()
	{
		int[] info = new int[frames.length << 1];
		for (int i = 0; i < frames.length; i++)
		{
			int[] f = frames[i];
			// Example: block 1, x 10, y 5 gives (16384 | 10) << 16 | 5 = 1074397189. So the block
			// takes bits 30-31, x takes bits 16-29 and y takes bits 0-15.
			info[i << 1] = ((f[0] << 14 | f[1]) << 16) | f[2];
			// Example: w 32, h 48 gives 32 << 16 | 48 = 2097200.
			info[(i << 1) + 1] = (f[3] << 16) | f[4];
		}
		return info;
	}

	public int getFrameCount()
	{
		return frames.length;
	}

	public int getBlockCount()
	{
		return blocks.length;
	}

	public int getWidth(int frame)
	{
		return frames[frame][3];
	}

	public int getHeight(int frame)
	{
		return frames[frame][4];
	}

	/**
	 * w and h of -1 mean the natural size; another size scales the frame by w over its width.
	 * Transforms from 4 up swap width and height for the anchor, as in ImageSet.
	 */
	public void draw(Graphics g, int frame, int x, int y, int w, int h, int trans, int anchor)
	{
		int[] f = frames[frame];
		if (w == -1)
			w = f[3];
		if (h == -1)
			h = f[4];
		// The box used for anchoring is the drawn box. Example: trans 5 with w 40 and h 20 gives
		// aw 20 and ah 40, and HCENTER then moves x left by 10.
		int aw = trans < 4 ? w : h;
		int ah = trans < 4 ? h : w;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= aw / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= aw;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= ah / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= ah;

		// The texture path returns before the scale and the cache are touched, because GLGraphics
		// gets the requested w and h directly.
		if (texture != null && Canvas.openglMode)
		{
			((GLGraphics) g).drawTexture(texture, frame, trans, x, y, w, h);
			return;
		}
		Image img = blocks[f[0]];
		// The scale follows only the width. Example: a frame 32 wide drawn with w 64 gives scale
		// 2.0. A zero-width frame falls back to 1 so it never divides by zero.
		float scale = f[3] == 0 ? 1 : (float) w / f[3];
		// A plain image with no transform is its block itself and is drawn as is. A merged frame
		// must be cropped out of its block, and a transform needs a new image, so both go through
		// the cache.
		if (trans != 0 || merged)
		{
			if (transBuffer == null)
				transBuffer = new Hashtable();
			// Example: frame 5 with trans 2 gives key 42. Only the low 3 bits of trans count.
			Integer key = new Integer((frame << 3) | (trans & 7));
			img = (Image) transBuffer.get(key);
			if (img == null)
			{
				img = Image.createImage(blocks[f[0]], f[1], f[2], f[3], f[4], trans);
				transBuffer.put(key, img);
			}
		}
		if (scale == 1)
			g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
		else
			g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP, scale);
	}

	/** Registers the blocks as one texture and defines one area per frame. Runs once. */
	public void bindTexture(String pool, String fileName)
	{
		// A second call keeps the texture already made.
		if (texture != null)
			return;
		int[][] pos = new int[blocks.length][];
		GLBitmap[] bmps = new GLBitmap[blocks.length];
		for (int i = 0; i < blocks.length; i++)
			bmps[i] = new GLBitmap(blocks[i].getBitmap(), blockData[i], true);
		// pos is handed over empty per block. The loop below reads pos[block] as that block's x
		// and y offset in the registered texture, so registerDynamicImage must fill it.
		texture = new GLTextureWrapper(GLTextureManager.registerDynamicImage(pool, fileName, bmps, pos), frames.length);
		for (int i = 0; i < frames.length; i++)
		{
			int[] f = frames[i];
			// Areas are defined in frame order, so a frame index passed to drawTexture selects the
			// area of the same frame.
			texture.defineArea(pos[f[0]][0] + f[1], pos[f[0]][1] + f[2], f[3], f[4]);
		}
	}
}
