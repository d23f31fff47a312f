package com.tordetix.android.opengl;

import android.graphics.Bitmap;

/**
 * Stand-in for the OpenGL renderer's texture source (no GL is rebuilt): the bitmap to place in
 * an atlas, with the encoded bytes it came from (a GL renderer rebuilds lost textures from them).
 */
public class GLBitmap {
	Bitmap bitmap;
	byte[] sourceData;
	boolean keepSource;

	public GLBitmap(Bitmap bitmap, byte[] sourceData) {
		this(bitmap, sourceData, false);
	}

	public GLBitmap(Bitmap bitmap, byte[] sourceData, boolean keepSource) {
		this.bitmap = bitmap;
		this.sourceData = sourceData;
		this.keepSource = keepSource;
	}
}
