/*
 * Carries out MIDP drawing on an Android Canvas. Translation, clip and scale are kept in fields,
 * and apply rebuilds the canvas state from them whenever one of them changes. The draw methods
 * then pass MIDP coordinates straight to the canvas, which is already scaled, clipped and
 * translated. Anchors are handled here: text is shifted so that Android's baseline-based drawText
 * lands where the MIDP anchor asks, and images are shifted by their drawn size.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * MIDP Graphics over an android.graphics.Canvas.
 * Anchors keep the MIDP values; anchor 0 means TOP|LEFT. setColor takes 0xRRGGBB and ignores
 * the high byte. The clip is kept in untranslated coordinates, so getClipX/Y/Width/Height give
 * back exactly what setClip was given (less the translation), and clipRect only narrows it.
 * Subclasses may set scale: every later coordinate, the clip included, is multiplied by it.
 */
public class Graphics {
	/**
	 * These are MIDP anchor bits, combined with |. drawString and drawImage test HCENTER before
	 * RIGHT, and each tests the vertical bits in its own order.
	 */
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	/**
	 * This is null for subclasses made with the no-argument constructor, in which case apply
	 * leaves it alone.
	 */
	protected android.graphics.Canvas canvas;
	protected Paint paint = new Paint();
	protected int color;
	protected Font font;
	protected int transX, transY;
	protected float scale = 1f;
	/**
	 * The clip is kept in untranslated, unscaled units; apply multiplies it by scale along with
	 * the rest.
	 */
	private int clipX, clipY, clipW, clipH;
	/**
	 * This is the canvas save count when this Graphics was made. apply always goes back to it
	 * before saving again, so repeated calls never pile up save levels.
	 */
	private int saveBase;
	private Rect src = new Rect(), dst = new Rect();

	/** A Graphics with no surface (subclasses that record). */
	protected Graphics() {
		font = Font.getDefaultFont();
		paint.setAntiAlias(false);
	}

	/** Draws onto canvas; origin (0,0), clip the whole w x h surface, default font, black. */
	public Graphics(android.graphics.Canvas canvas, int w, int h) {
		this();
		this.canvas = canvas;
		// The count is read before apply saves, so it marks the canvas state the caller handed
		// over.
		saveBase = canvas.getSaveCount();
		clipW = w;
		clipH = h;
		setColor(0);
		apply();
	}

	/** Re-applies scale, clip and translation to the Android canvas. */
	protected void apply() {
		if (canvas == null)
			return;
		// Android's clipRect can only narrow within one save level, so the old level is dropped
		// first; without this, setClip could never widen the clip again. Scale comes before the
		// clip and the clip before translate, so the stored clip is scaled but not shifted, while
		// drawing coordinates are both scaled and shifted.
		canvas.restoreToCount(saveBase);
		canvas.save();
		canvas.scale(scale, scale);
		canvas.clipRect(clipX, clipY, clipX + Math.max(clipW, 0), clipY + Math.max(clipH, 0));
		canvas.translate(transX, transY);
	}

	/**
	 * Translation adds up across calls. The stored clip does not move, so getClipX/Y shift
	 * instead: setClip(0, 0, 50, 50) then translate(5, 0) makes getClipX return -5.
	 */
	public void translate(int x, int y) {
		transX += x;
		transY += y;
		apply();
	}

	public void setClip(int x, int y, int width, int height) {
		// Example: with transX 10, setClip(5, ...) stores clipX 15, and getClipX returns 5 again.
		clipX = x + transX;
		clipY = y + transY;
		clipW = width;
		clipH = height;
		apply();
	}

	public void clipRect(int x, int y, int width, int height) {
		// The new box is intersected with the current clip. Example: clip (0, 0, 100, 100) and
		// clipRect(80, 80, 50, 50) give (80, 80, 20, 20); boxes that do not overlap give a width
		// or height of 0.
		int x1 = Math.max(clipX, x + transX);
		int y1 = Math.max(clipY, y + transY);
		int x2 = Math.min(clipX + clipW, x + transX + width);
		int y2 = Math.min(clipY + clipH, y + transY + height);
		clipX = x1;
		clipY = y1;
		clipW = x2 > x1 ? x2 - x1 : 0;
		clipH = y2 > y1 ? y2 - y1 : 0;
		apply();
	}

	public int getClipX() {
		return clipX - transX;
	}

	public int getClipY() {
		return clipY - transY;
	}

	public int getClipWidth() {
		return clipW;
	}

	public int getClipHeight() {
		return clipH;
	}

	public void setColor(int rgb) {
		// The alpha byte is dropped and paint is always opaque; getColor returns only the 24
		// colour bits.
		color = rgb & 0xffffff;
		paint.setColor(0xff000000 | color);
	}

	public int getColor() {
		return color;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font == null ? Font.getDefaultFont() : font;
	}

	public void fillRect(int x, int y, int width, int height) {
		// Zero or negative sizes draw nothing.
		if (width <= 0 || height <= 0)
			return;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/** Outline covering width+1 by height+1 pixels, as in MIDP. */
	public void drawRect(int x, int y, int width, int height) {
		if (width < 0 || height < 0)
			return;
		// The outline is drawn as four 1-pixel bars. Example: drawRect(0, 0, 3, 2) fills rows 0
		// and 2 from x 0 to 3, and the side columns at row 1 only. With height 0 the side bars get
		// height -1, and fillRect skips them.
		fillRect(x, y, width + 1, 1);
		fillRect(x, y + height, width + 1, 1);
		fillRect(x, y + 1, 1, height - 1);
		fillRect(x + width, y + 1, 1, height - 1);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		// Stroke width 0 is Android's hairline, which is one device pixel wide whatever the scale.
		paint.setStrokeWidth(0);
		// Adding 0.5 puts the ends on pixel centres, so the hairline covers the integer pixels
		// MIDP names. The extra point makes sure the end pixel, which MIDP includes, is set.
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
		canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, paint);
	}

	public void drawString(String str, int x, int y, int anchor) {
		if (str == null || str.length() == 0)
			return;
		// Text goes through the font's own Paint, so its colour is set on every call from this
		// Graphics' colour.
		Paint p = font.paint;
		p.setColor(0xff000000 | color);
		if ((anchor & HCENTER) != 0)
			x -= font.stringWidth(str) / 2;
		else if ((anchor & RIGHT) != 0)
			x -= font.stringWidth(str);
		// drawText places y on the baseline. Example with height 12 and baseline 10: TOP at 0
		// draws at 10, BOTTOM at 12 draws at 10, and VCENTER at 6 draws at 6+10-6 = 10.
		if ((anchor & BOTTOM) != 0)
			y -= font.getHeight() - font.getBaselinePosition();
		else if ((anchor & VCENTER) != 0)
			y += font.getBaselinePosition() - font.getHeight() / 2;
		else if ((anchor & BASELINE) == 0)
			y += font.getBaselinePosition();
		canvas.drawText(str, x, y, p);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		drawImage(img, x, y, anchor, 1f);
	}

	/** Not in MIDP: draws img scaled by scale, placed by the anchor on the scaled size. */
	public void drawImage(Image img, int x, int y, int anchor, float scale) {
		// Sizes are truncated: a 10 px image at scale 1.5 is 15 px, and at scale 1.25 it is 12 px.
		int w = (int) (img.getWidth() * scale);
		int h = (int) (img.getHeight() * scale);
		if ((anchor & HCENTER) != 0)
			x -= w / 2;
		else if ((anchor & RIGHT) != 0)
			x -= w;
		if ((anchor & VCENTER) != 0)
			y -= h / 2;
		else if ((anchor & BOTTOM) != 0)
			y -= h;
		// Unscaled images skip the rect-to-rect path. src and dst are reused fields, so no Rect is
		// made per draw.
		if (scale == 1f) {
			canvas.drawBitmap(img.getBitmap(), x, y, null);
		} else {
			src.set(0, 0, img.getWidth(), img.getHeight());
			dst.set(x, y, x + w, y + h);
			canvas.drawBitmap(img.getBitmap(), src, dst, null);
		}
	}

	/** MIDP drawRGB: a block of 0xAARRGGBB pixels, blended when processAlpha, else opaque. */
	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		if (width <= 0 || height <= 0)
			return;
		// A new Bitmap is made from the pixel block on each call.
		Bitmap b = Bitmap.createBitmap(rgbData, offset, scanlength, width, height, Bitmap.Config.ARGB_8888);
		if (!processAlpha)
			b.setHasAlpha(false);
		canvas.drawBitmap(b, x, y, null);
	}
}
