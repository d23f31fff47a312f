package com.tordetix.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the OpenGL renderer's texture manager (no GL is rebuilt): a "texture" is a Bitmap
 * atlas kept in memory. registerDynamicImage packs the bitmaps into one atlas, in rows no wider
 * than the pool's texture width (setTextureSize, 1024 by default), fills outPositions[i] with
 * {x, y, w, h} of bitmap i and returns the atlas handle. Names are kept per pool.
 */
public class GLTextureManager {
	private static Vector atlases = new Vector();
	private static Hashtable pools = new Hashtable();
	private static Hashtable widths = new Hashtable();

	static synchronized Bitmap getAtlas(int handle) {
		return handle >= 0 && handle < atlases.size() ? (Bitmap) atlases.elementAt(handle) : null;
	}

	private static Hashtable pool(String pool) {
		Hashtable names = (Hashtable) pools.get(pool);
		if (names == null) {
			names = new Hashtable();
			pools.put(pool, names);
		}
		return names;
	}

	public static synchronized int registerDynamicImage(String pool, String name, GLBitmap[] bitmaps, int[][] outPositions) {
		Integer tw = (Integer) widths.get(pool);
		int maxW = tw == null ? 1024 : tw.intValue();
		int x = 0, y = 0, rowH = 0, w = 1;
		for (int i = 0; i < bitmaps.length; i++) {
			Bitmap b = bitmaps[i].bitmap;
			if (x > 0 && x + b.getWidth() > maxW) {
				x = 0;
				y += rowH;
				rowH = 0;
			}
			outPositions[i] = new int[] { x, y, b.getWidth(), b.getHeight() };
			x += b.getWidth();
			w = Math.max(w, x);
			rowH = Math.max(rowH, b.getHeight());
		}
		Bitmap atlas = Bitmap.createBitmap(w, Math.max(1, y + rowH), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(atlas);
		for (int i = 0; i < bitmaps.length; i++)
			c.drawBitmap(bitmaps[i].bitmap, outPositions[i][0], outPositions[i][1], null);
		unregisterDynamicImage(pool, name);
		atlases.addElement(atlas);
		int handle = atlases.size() - 1;
		pool(pool).put(name, new Integer(handle));
		return handle;
	}

	public static synchronized void unregisterDynamicImage(String pool, String name) {
		Integer h = (Integer) pool(pool).remove(name);
		if (h != null)
			atlases.setElementAt(null, h.intValue());
	}

	public static synchronized void clearDynamicPool(String pool) {
		Hashtable names = pool(pool);
		for (Enumeration e = names.elements(); e.hasMoreElements();)
			atlases.setElementAt(null, ((Integer) e.nextElement()).intValue());
		names.clear();
	}

	/** Texture width (and height) for the atlases of pool name. */
	public static synchronized void setTextureSize(String name, int width, int height) {
		widths.put(name, new Integer(width));
	}
}
