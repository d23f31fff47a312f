package com.tordetix.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Stand-in for the OpenGL renderer's texture handle (no GL is rebuilt): an atlas from
 * GLTextureManager and its areas (frame index = order of defineArea), in atlas pixels.
 */
public class GLTextureWrapper {
	private int texture;
	private int[] areas;
	private int count;
	private Bitmap[] turned;

	public GLTextureWrapper(int texture, int areaCount) {
		this.texture = texture;
		areas = new int[areaCount * 4];
		turned = new Bitmap[areaCount * 8];
	}

	public void defineArea(int x, int y, int width, int height) {
		areas[count * 4] = x;
		areas[count * 4 + 1] = y;
		areas[count * 4 + 2] = width;
		areas[count * 4 + 3] = height;
		count++;
	}

	public int getAreaWidth(int area) {
		return areas[area * 4 + 2];
	}

	public int getAreaHeight(int area) {
		return areas[area * 4 + 3];
	}

	/** Area turned by a MIDP Sprite transform (see Image.createImage); null once unregistered. */
	Bitmap getArea(int area, int trans) {
		Bitmap atlas = GLTextureManager.getAtlas(texture);
		if (atlas == null || area < 0 || area >= count)
			return null;
		Bitmap b = turned[area * 8 + trans];
		if (b == null) {
			Matrix m = new Matrix();
			if (trans == 1 || trans == 2 || trans == 4 || trans == 7)
				m.setScale(-1, 1);
			m.postRotate(trans == 1 || trans == 3 ? 180 : trans == 4 || trans == 6 ? 270 : trans == 5 || trans == 7 ? 90 : 0);
			b = Bitmap.createBitmap(atlas, areas[area * 4], areas[area * 4 + 1], areas[area * 4 + 2], areas[area * 4 + 3], m, false);
			turned[area * 8 + trans] = b;
		}
		return b;
	}
}
