/*
 * Reads one map and, for drawing, turns its tiles into words that skip unusable layers. The
 * constructor packs up to three tile layers into one int per cell, 22, 11 and 0 bits up. It also
 * reads the NPC lists per layer and the multi-NPC groups, each NPC as a short array.
 * createBlurMapBuffer checks every packed layer against the loaded landform sets and moves the
 * usable ones down.
 */
package com.tordetix.core.map;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One map of a package, read from its entry "N.map" (N = 0..15, big-endian):
 * <pre>
 * UTF   name
 * short cols, rows                 tiles; width and height are these times the package tile size
 * per tile, row by row: byte layerCount (0..3); per layer, lowest first: byte set (0..7 for the
 *                  first, 0..15 above), byte trans (0..3), byte frame (0..30)
 * byte  layerCount (GameConfig.LAYER_CNT = 7); per layer: short count; per NPC: short animId (-1 = group), x, y, frame (group index for -1)
 * short groupCount; per group: short childCount; per child: short animId, x, y, frame
 * </pre>
 * mapData keeps each tile as written, packed like the word GameView draws (set << 7 | trans << 5 |
 * frame + 1 at bits 22, 11 and 0).
 */
public class GameMap
{
	public int id;
	public String name;
	public int width;
	public int height;
	public GamePackage owner;
	/**
	 * One Vector of short[]{animId, x, y, frame} per NPC layer, as many as the file states.
	 */
	public Vector[] layerData;
	/**
	 * Each element is a short[][] group of child NPCs, each child as {animId, x, y, frame}.
	 */
	public Vector multiAnimNPCs;
	public int[][] mapData;

	/**
	 * Bit position of layer 0, 1 and 2 in a packed cell. The first layer gets 10 bits, the others
	 * 11.
	 */
	private static final int[] SHIFT = {22, 11, 0};

	GameMap(GamePackage owner, int id, DataInputStream in) throws IOException
	{
		this.owner = owner;
		this.id = id;
		name = in.readUTF();
		int cols = in.readShort();
		int rows = in.readShort();
		width = cols * owner.blurTileWidth;
		height = rows * owner.blurTileHeight;
		mapData = new int[rows][cols];
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < cols; c++)
			{
				int n = in.readUnsignedByte();
				int cell = 0;
				for (int k = 0; k < n; k++)
				{
					// The first layer keeps 3 bits of set so that its 10-bit field fits in bits
					// 22-31.
					int set = in.readUnsignedByte() & (k == 0 ? 7 : 15);
					int trans = in.readUnsignedByte() & 3;
					int frame = in.readUnsignedByte();
					// Example: set 3, trans 1, frame 4 gives 384 | 32 | 5 = 421, shifted by 22 for
					// the first layer. Frame is stored plus 1 so that 0 means no tile; frames
					// 0..30 become 1..31.
					cell |= ((set << 7) | (trans << 5) | ((frame + 1) & 0x1f)) << SHIFT[k];
				}
				mapData[r][c] = cell;
			}
		}
		layerData = new Vector[in.readUnsignedByte()];
		for (int i = 0; i < layerData.length; i++)
		{
			layerData[i] = new Vector();
			int n = in.readShort();
			for (int j = 0; j < n; j++)
				layerData[i].addElement(readNpc(in));
		}
		multiAnimNPCs = new Vector();
		int groups = in.readShort();
		for (int i = 0; i < groups; i++)
		{
			short[][] group = new short[in.readShort()][];
			for (int j = 0; j < group.length; j++)
				group[j] = readNpc(in);
			multiAnimNPCs.addElement(group);
		}
	}

	private static short[] readNpc(DataInputStream in) throws IOException
	{
		return new short[] {in.readShort(), in.readShort(), in.readShort(), in.readShort()};
	}

	/**
	 * The words GameView draws: the first layer in bits 22-31 (3-bit set), the next in 11-21 and
	 * 0-10 (4-bit sets). A layer whose landform set or frame does not exist is left out and the
	 * ones above it move down, since GameView stops at the first empty layer; a set above 7
	 * cannot move to the first place.
	 */
	public int[][] createBlurMapBuffer(LandformImage[] landformImages)
	{
		int rows = mapData.length;
		int[][] buffer = new int[rows][];
		for (int r = 0; r < rows; r++)
		{
			int cols = mapData[r].length;
			buffer[r] = new int[cols];
			for (int c = 0; c < cols; c++)
			{
				int cell = mapData[r][c];
				int word = 0;
				int pos = 0;
				for (int k = 0; k < 3; k++)
				{
					// Example: layer 0 empty and layer 1 holding set 2, frame 3. Layer 0 is
					// skipped because its frame is -1, and layer 1 is written at bit 22 as the new
					// first layer.
					int layer = (cell >>> SHIFT[k]) & (k == 0 ? 0x3ff : 0x7ff);
					int set = layer >> 7;
					// A stored frame of 0 gives -1 here, which marks an empty layer.
					int frame = (layer & 0x1f) - 1;
					if (frame < 0 || set >= landformImages.length || landformImages[set] == null
							|| frame >= landformImages[set].getFrameCount() || (pos == 0 && set > 7))
						continue;
					// pos only advances for kept layers, so there are no gaps and at most three
					// layers end up in a word.
					word |= layer << SHIFT[pos++];
				}
				buffer[r][c] = word;
			}
		}
		return buffer;
	}
}
