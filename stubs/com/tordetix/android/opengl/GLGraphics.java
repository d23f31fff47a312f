package com.tordetix.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the OpenGL renderer's Graphics (no GL is rebuilt): it draws through the software
 * Graphics, so the paths taken only in GL mode (zoom, whole-map view, textures) run when a
 * setting switches Canvas.openglMode on. setScale multiplies later coordinates, the clip
 * included. GLGraphics() makes a batch: it records what is drawn into it, and drawBatch replays
 * that through the target's translation, scale and clip. Textures are GLTextureManager atlases.
 */
public class GLGraphics extends Graphics {
	private static final int COLOR = 0, FILL = 1, RECT = 2, LINE = 3, STRING = 4, IMAGE = 5, TEXTURE = 6,
			TEXTURE_COLOR = 7, FONT = 8, TRANSLATE = 9, BATCH = 10;

	private Vector ops;
	private Paint texPaint = new Paint();
	private Rect src = new Rect(), dst = new Rect();

	/** A batch that records. */
	public GLGraphics() {
		ops = new Vector();
	}

	public GLGraphics(android.graphics.Canvas canvas, int w, int h) {
		super(canvas, w, h);
	}

	private boolean record(int op, Object obj, int a, int b, int c, int d, int e, int f) {
		if (ops == null)
			return false;
		ops.addElement(new Object[] { new int[] { op, a, b, c, d, e, f }, obj });
		return true;
	}

	public void destroy() {
		if (ops != null)
			ops.removeAllElements();
	}

	public void drawBatch(GLGraphics batch) {
		if (record(BATCH, batch, 0, 0, 0, 0, 0, 0))
			return;
		int color = getColor();
		Font font = getFont();
		int tx = transX, ty = transY;
		for (int i = 0; i < batch.ops.size(); i++) {
			Object[] op = (Object[]) batch.ops.elementAt(i);
			int[] a = (int[]) op[0];
			switch (a[0]) {
			case COLOR:
				setColor(a[1]);
				break;
			case FILL:
				fillRect(a[1], a[2], a[3], a[4]);
				break;
			case RECT:
				drawRect(a[1], a[2], a[3], a[4]);
				break;
			case LINE:
				drawLine(a[1], a[2], a[3], a[4]);
				break;
			case STRING:
				drawString((String) op[1], a[1], a[2], a[3]);
				break;
			case IMAGE:
				drawImage((Image) op[1], a[1], a[2], a[3], Float.intBitsToFloat(a[4]));
				break;
			case TEXTURE:
				drawTexture((GLTextureWrapper) op[1], a[1], a[2], a[3], a[4], a[5], a[6]);
				break;
			case TEXTURE_COLOR:
				drawTexture((GLTextureWrapper) op[1], a[1], a[2], a[3], a[4], a[5]);
				break;
			case FONT:
				setFont((Font) op[1]);
				break;
			case TRANSLATE:
				translate(a[1], a[2]);
				break;
			case BATCH:
				drawBatch((GLGraphics) op[1]);
				break;
			}
		}
		setColor(color);
		setFont(font);
		translate(tx - transX, ty - transY);
	}

	/** Texture area turned by trans, drawn scaled to w x h at (x, y). */
	public void drawTexture(GLTextureWrapper texture, int area, int trans, int x, int y, int w, int h) {
		if (record(TEXTURE, texture, area, trans, x, y, w, h) || texture == null)
			return;
		Bitmap b = texture.getArea(area, trans);
		if (b == null)
			return;
		src.set(0, 0, b.getWidth(), b.getHeight());
		dst.set(x, y, x + w, y + h);
		canvas.drawBitmap(b, src, dst, null);
	}

	/** Texture area turned by trans at its own size, modulated by argb (alpha in the top byte). */
	public void drawTexture(GLTextureWrapper texture, int area, int trans, int x, int y, int argb) {
		if (record(TEXTURE_COLOR, texture, area, trans, x, y, argb, 0) || texture == null)
			return;
		Bitmap b = texture.getArea(area, trans);
		if (b == null)
			return;
		texPaint.setAlpha(argb >>> 24);
		texPaint.setColorFilter((argb & 0xffffff) == 0xffffff ? null
				: new PorterDuffColorFilter(0xff000000 | argb, PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(b, x, y, texPaint);
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
		apply();
	}

	public void translate(int x, int y) {
		if (!record(TRANSLATE, null, x, y, 0, 0, 0, 0))
			super.translate(x, y);
	}

	public void setColor(int rgb) {
		if (!record(COLOR, null, rgb, 0, 0, 0, 0, 0))
			super.setColor(rgb);
	}

	public void setFont(Font font) {
		if (!record(FONT, font, 0, 0, 0, 0, 0, 0))
			super.setFont(font);
	}

	public void fillRect(int x, int y, int width, int height) {
		if (!record(FILL, null, x, y, width, height, 0, 0))
			super.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		if (!record(RECT, null, x, y, width, height, 0, 0))
			super.drawRect(x, y, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		if (!record(LINE, null, x1, y1, x2, y2, 0, 0))
			super.drawLine(x1, y1, x2, y2);
	}

	public void drawString(String str, int x, int y, int anchor) {
		if (!record(STRING, str, x, y, anchor, 0, 0, 0))
			super.drawString(str, x, y, anchor);
	}

	public void drawImage(Image img, int x, int y, int anchor, float scale) {
		if (!record(IMAGE, img, x, y, anchor, Float.floatToIntBits(scale), 0, 0))
			super.drawImage(img, x, y, anchor, scale);
	}
}
