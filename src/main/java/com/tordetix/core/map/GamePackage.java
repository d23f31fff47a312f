/*
 * Unpacks a map package from its ZIP bytes into memory and loads its parts from the unpacked
 * entries. The constructor reads every entry into a name-to-bytes table, then reads package.dat
 * for the package id, the tile size, the landform entry names and the NPC set entry. The load
 * methods open entries by name and fail with an IOException when one is missing. In OpenGL mode
 * they bind textures under names built from the package id.
 */
package com.tordetix.core.map;

import com.tordetix.core.image.ImageSet;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.util.Zip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.lcdui.Canvas;

/**
 * A map package "P.pkg": a ZIP archive of named files for the maps P*16 .. P*16+15.
 * <pre>
 * package.dat  short packageId, short tileWidth, short tileHeight;
 *              byte landformCount; per landform set: UTF entry name (PNG sheet of tiles, or PIP);
 *              UTF entry name of the map NPC animate set (.ctn layout, "" for none)
 * N.map        map N (GameMap)
 * N.mc         collision of map N: one byte per half-tile cell, row by row; bits 1 sight,
 *              2 ground, 4 sky, a set bit is passable
 * </pre>
 * Images the NPC set names without carrying them are entries of the same name.
 */
public class GamePackage
{
	/**
	 * Used by GameMap for the map size in pixels and by LandformImage to cut sheets.
	 */
	public int blurTileWidth;
	public int blurTileHeight;
	private int packageId;
	private String[] landformNames;
	private String npcSetName;
	/**
	 * Entry name to its full bytes, filled once in the constructor.
	 */
	private Hashtable files = new Hashtable();

	public GamePackage(byte[] data) throws IOException
	{
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null)
			files.put(entry.getName(), Zip.readAll(zip));
		zip.close();
		DataInputStream in = open("package.dat");
		packageId = in.readShort();
		blurTileWidth = in.readShort();
		blurTileHeight = in.readShort();
		landformNames = new String[in.readUnsignedByte()];
		for (int i = 0; i < landformNames.length; i++)
			landformNames[i] = in.readUTF();
		npcSetName = in.readUTF();
	}

	private byte[] file(String name) throws IOException
	{
		byte[] data = (byte[]) files.get(name);
		if (data == null)
			throw new IOException("no " + name + " in package");
		return data;
	}

	private DataInputStream open(String name) throws IOException
	{
		return new DataInputStream(new ByteArrayInputStream(file(name)));
	}

	/** Without raw data every cell is passable. */
	public static byte[][] loadCollision(byte[] raw, int rows, int cols)
	{
		// Example: rows 2 and cols 3 put cell (1, 2) at raw[5].
		byte[][] cells = new byte[rows][cols];
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < cols; c++)
				cells[r][c] = raw == null ? (byte) 7 : raw[r * cols + c];
		}
		return cells;
	}

	public GameMap loadMap(int index) throws IOException
	{
		// Example: package 2 with index 5 gives map id 37, since 2 * 16 + 5 = 37.
		return new GameMap(this, packageId << 4 | index, open(index + ".map"));
	}

	/** In OpenGL mode each set is bound as texture "map"/"P_i". */
	public LandformImage[] loadAllLandformImage() throws IOException
	{
		LandformImage[] sets = new LandformImage[landformNames.length];
		for (int i = 0; i < sets.length; i++)
		{
			sets[i] = new LandformImage(file(landformNames[i]), blurTileWidth, blurTileHeight);
			if (Canvas.openglMode)
				sets[i].bindTexture(packageId + "_" + i);
		}
		return sets;
	}

	/** One set, or none when the package names none. In OpenGL mode its images are bound in "map". */
	public PipAnimateSet[] loadNPCAnimates() throws IOException
	{
		// An empty name stands for no NPC set, and an empty array is returned instead of reading
		// an entry.
		if (npcSetName.length() == 0)
			return new PipAnimateSet[0];
		PipAnimateSet set = new PipAnimateSet(file(npcSetName));
		set.fileName = npcSetName;
		String[] missing = set.getMissingImage();
		// Every missing image must be an entry of this package, or the whole load fails.
		for (int i = 0; i < missing.length; i++)
			set.setImage(missing[i], new ImageSet(file(missing[i])));
		String[] names = set.getAllImageName();
		// Each source image is bound in "map" under "P_" plus its image name.
		for (int i = 0; Canvas.openglMode && i < names.length; i++)
			set.getSourceImage(i).bindTexture("map", packageId + "_" + names[i]);
		return new PipAnimateSet[] {set};
	}

	public Object getFileFromPackage(String name)
	{
		// The raw bytes of the entry, or null when there is none.
		return files.get(name);
	}
}
