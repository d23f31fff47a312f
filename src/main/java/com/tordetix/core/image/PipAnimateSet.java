/*
 * Parses an animate set completely at construction into flat arrays, then draws from them. An
 * animate index and a tick select a key frame, whose elements are either drawn as image pieces or
 * handed to the hook painter. Mirror and hook painter are stored on the set itself, so a player
 * must set them right before each draw; that is the only way one set can serve several players.
 * Images stored with zero length stay null until setImage supplies them; ready and getMissingImage
 * report this, and drawing skips them in the meantime.
 */
package com.tordetix.core.image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * An animate set: frames built from image pieces and hook points, and animates that play frames
 * for a number of ticks each. The same layout serves .ctn, .ak and the units of .ep (big-endian):
 * <pre>
 * byte  dirCount      directions stored per action: 1, 3 (down, right, up; left = right mirrored) or 4
 * byte  imageCount;   per image: UTF name, int length, bytes (length 0: fetched by name, as .ctn does)
 * byte  hookCount;    per hook: short hookId
 * short frameCount;   per frame: byte elementCount; per element, in drawing order: byte kind, then
 *                     kind 0 piece: byte image, short imageFrame, short x, short y, byte trans (0..3)
 *                     kind 1 hook:  byte slot, short x, short y
 * short animateCount; per animate: short x, y, w, h (box around the anchor);
 *                     byte keyCount; per key: short frame, byte ticks
 * byte  extensionCount; per extension: UTF tag, then its fields (PipAnimateSetExtension)
 * </pre>
 * The length of an animate is the sum of its ticks, its frame count the number of keys; a tick
 * index picks the key it falls in. Positions are relative to the anchor.
 */
public class PipAnimateSet
{
	/** Percent applied to the pieces when drawing. */
	public static int animateScale = 100;
	public String fileName;
	public int hookCount;
	/**
	 * True only for sets made through loadBodyFile.
	 */
	public boolean isBody;
	/**
	 * Read as the first byte; AnimatePlayer.setAction uses it to compute animate indices.
	 */
	public int dirCount;

	private String[] imageNames;
	private ImageSet[] images;
	private int[] hookIds;
	/** Per frame, six ints per element: kind, image or slot, image frame, x, y, trans. */
	private int[][] frames;
	private int[][] boxes;
	/**
	 * keyFrames[a][k] is the frame shown by key k of animate a, keyTicks[a][k] how many ticks it
	 * lasts, and lengths[a] their sum.
	 */
	private int[][] keyFrames;
	private int[][] keyTicks;
	private int[] lengths;
	private Hashtable extensions = new Hashtable();
	private Equipments hookPainter;
	private boolean mirror;

	public PipAnimateSet(byte[] data)
	{
		try
		{
			read(new DataInputStream(new ByteArrayInputStream(data)));
		}
		catch (IOException e)
		{
			// An IOException, such as one from a truncated file, is rethrown as an unchecked
			// IllegalArgumentException, so callers need no try block.
			throw new IllegalArgumentException("bad animate set: " + e);
		}
	}

	/**
	 * Reader used by EquipmentAnimateMap; it leaves the stream positioned just after the set.
	 */
	PipAnimateSet(DataInputStream in) throws IOException
	{
		read(in);
	}

	/** A body file carries all its images, so it is ready at once. */
	public static PipAnimateSet loadBodyFile(String name, byte[] data)
	{
		PipAnimateSet set = new PipAnimateSet(data);
		set.fileName = name;
		set.isBody = true;
		return set;
	}

	private void read(DataInputStream in) throws IOException
	{
		dirCount = in.readUnsignedByte();
		int count = in.readUnsignedByte();
		imageNames = new String[count];
		images = new ImageSet[count];
		for (int i = 0; i < count; i++)
		{
			imageNames[i] = in.readUTF();
			int len = in.readInt();
			// A length of zero or less reads no bytes and leaves the image null until setImage
			// fills it.
			if (len > 0)
			{
				byte[] img = new byte[len];
				in.readFully(img);
				images[i] = new ImageSet(img);
			}
		}
		hookCount = in.readUnsignedByte();
		hookIds = new int[hookCount];
		for (int i = 0; i < hookCount; i++)
			hookIds[i] = in.readShort();
		frames = new int[in.readUnsignedShort()][];
		for (int i = 0; i < frames.length; i++)
		{
			// Six ints are reserved per element of either kind; a hook leaves its image-frame and
			// trans slots at 0.
			int[] f = new int[in.readUnsignedByte() * 6];
			for (int j = 0; j < f.length; j += 6)
			{
				f[j] = in.readByte();
				// For a hook, this field is the slot, passed to the hook painter unchanged.
				f[j + 1] = in.readUnsignedByte();
				if (f[j] == 0)
					f[j + 2] = in.readShort();
				f[j + 3] = in.readShort();
				f[j + 4] = in.readShort();
				if (f[j] == 0)
					f[j + 5] = in.readByte();
			}
			frames[i] = f;
		}
		int anims = in.readUnsignedShort();
		boxes = new int[anims][];
		keyFrames = new int[anims][];
		keyTicks = new int[anims][];
		lengths = new int[anims];
		for (int i = 0; i < anims; i++)
		{
			boxes[i] = new int[] {in.readShort(), in.readShort(), in.readShort(), in.readShort()};
			int keys = in.readUnsignedByte();
			keyFrames[i] = new int[keys];
			keyTicks[i] = new int[keys];
			for (int j = 0; j < keys; j++)
			{
				keyFrames[i][j] = in.readShort();
				keyTicks[i][j] = in.readUnsignedByte();
				// Ticks are unsigned bytes, so a key lasts 0 to 255 ticks; lengths sums them for
				// AnimatePlayer's wrap test.
				lengths[i] += keyTicks[i][j];
			}
		}
		int exts = in.readUnsignedByte();
		for (int i = 0; i < exts; i++)
		{
			String tag = in.readUTF();
			// A later extension with the same tag replaces the earlier one.
			extensions.put(tag, PipAnimateSetExtension.read(tag, in));
		}
	}

	public PipAnimateSetExtension getExtension(String tag)
	{
		return (PipAnimateSetExtension) extensions.get(tag);
	}

	/** Mirrors the next draws around the anchor; the player sets it before each draw. */
	public void setMirror(boolean mirror)
	{
		this.mirror = mirror;
	}

	/** The key a tick falls in; ticks past the end stay on the last key. */
	private int frameAt(int animateIndex, int tick)
	{
		int[] ticks = keyTicks[animateIndex];
		int k = 0;
		// Example: with ticks {2,3,1} and tick 4, the loop subtracts 2 and moves to key 1, then
		// stops because 2 < 3, so key 1 is chosen. The last key is never passed, so tick 9 gives
		// key 2.
		while (k < ticks.length - 1 && tick >= ticks[k])
		{
			tick -= ticks[k];
			k++;
		}
		return keyFrames[animateIndex][k];
	}

	public void drawAnimateFrame(Graphics g, int animateIndex, int frame, int x, int y)
	{
		// An animate with no keys draws nothing rather than indexing an empty array.
		if (keyFrames[animateIndex].length > 0)
			drawFrame(g, frameAt(animateIndex, frame), x, y, mirror);
	}

	/** Pieces whose image has not arrived are left out. */
	void drawFrame(Graphics g, int frameId, int x, int y, boolean mirror)
	{
		int[] f = frames[frameId];
		// Read once, so every piece of this frame uses the same scale.
		int scale = animateScale;
		for (int j = 0; j < f.length; j += 6)
		{
			// Offsets are scaled with integer division: x 15 at 50% becomes 7.
			int ex = f[j + 3] * scale / 100;
			int ey = y + f[j + 4] * scale / 100;
			if (f[j] == 1)
			{
				if (hookPainter != null)
					hookPainter.paintHook(g, frameId, f[j + 1], mirror ? x - ex : x + ex, ey, mirror);
				continue;
			}
			ImageSet img = images[f[j + 1]];
			if (img == null)
				continue;
			// The image's own scale is saved and restored, so the shared ImageSet is not left
			// scaled for its other users.
			int old = img.getScale();
			if (scale != 100)
				img.setScale(scale);
			if (mirror)
				img.drawFrame(g, f[j + 2], x - ex - img.getFrameWidth(f[j + 2]), ey, f[j + 5] ^ 2);
			else
				img.drawFrame(g, f[j + 2], x + ex, ey, f[j + 5]);
			if (scale != 100)
				img.setScale(old);
		}
	}

	/** The unscaled union of a frame's pieces, relative to the anchor; {0,0,0,0} when empty. */
	void getFrameBox(int frameId, int[] box)
	{
		int[] f = frames[frameId];
		int l = 0, t = 0, r = 0, b = 0;
		boolean any = false;
		for (int j = 0; j < f.length; j += 6)
		{
			ImageSet img = images[f[j + 1]];
			// Hooks, and pieces whose image is missing, are skipped; width and height come from
			// the image frame.
			if (f[j] != 0 || img == null)
				continue;
			int x = f[j + 3], y = f[j + 4];
			int w = img.getFrameWidth(f[j + 2]), h = img.getFrameHeight(f[j + 2]);
			// The first piece counted sets all four edges, and later ones only widen them. Pieces
			// at (0,0) sized 10x10 and at (-5,4) sized 6x8 give l -5, t 0, r 10, b 12, so the box
			// is {-5,0,15,12}.
			if (!any || x < l) l = x;
			if (!any || y < t) t = y;
			if (!any || x + w > r) r = x + w;
			if (!any || y + h > b) b = y + h;
			any = true;
		}
		box[0] = l;
		box[1] = t;
		box[2] = r - l;
		box[3] = b - t;
	}

	public int findHook(int hookId)
	{
		// Returns the position of a hook id in the file's hook list, or -1 when the set has no
		// such hook.
		for (int i = 0; i < hookCount; i++)
		{
			if (hookIds[i] == hookId)
				return i;
		}
		return -1;
	}

	public String[] getAllImageName()
	{
		// Returns the internal array itself, so a caller's changes reach the set.
		return imageNames;
	}

	public String[] getMissingImage()
	{
		// Two passes: first count the nulls, then fill an array of exactly that size; the result
		// is empty when the set is ready.
		int n = 0;
		for (int i = 0; i < images.length; i++)
			if (images[i] == null)
				n++;
		String[] missing = new String[n];
		n = 0;
		for (int i = 0; i < images.length; i++)
			if (images[i] == null)
				missing[n++] = imageNames[i];
		return missing;
	}

	public ImageSet getSourceImage(int index)
	{
		return images[index];
	}

	public void setImage(String name, ImageSet image)
	{
		for (int i = 0; i < imageNames.length; i++)
		{
			// Every slot with that name is filled, in case a name appears twice; an unknown name
			// changes nothing.
			if (imageNames[i].equals(name))
				images[i] = image;
		}
	}

	public boolean ready()
	{
		for (int i = 0; i < images.length; i++)
		{
			if (images[i] == null)
				return false;
		}
		return true;
	}

	public void setHookPainter(Equipments painter)
	{
		hookPainter = painter;
	}

	/** Fills {x, y, w, h} around the anchor; a null or short box is replaced. */
	public int[] getAnimateBox(int[] box, int animateIndex)
	{
		// A box of four or more ints is reused and returned; getAnimateSize passes null to always
		// get a new array.
		if (box == null || box.length < 4)
			box = new int[4];
		System.arraycopy(boxes[animateIndex], 0, box, 0, 4);
		return box;
	}

	public int[] getAnimateSize(int animateIndex)
	{
		return getAnimateBox(null, animateIndex);
	}

	public int getAnimateCount()
	{
		return boxes.length;
	}

	public int getAnimateFrameCount(int animateIndex)
	{
		return keyFrames[animateIndex].length;
	}

	public int getAnimateLength(int animateIndex)
	{
		return lengths[animateIndex];
	}
}
