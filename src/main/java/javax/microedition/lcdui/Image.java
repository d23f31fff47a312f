/*
 * Wraps an Android Bitmap as a MIDP image. The factory methods build the bitmap (blank, decoded,
 * transformed from another image, or from ARGB ints) and record whether it may be drawn into.
 * getGraphics hands out a Graphics over a new Canvas on the bitmap, for mutable images only. Other
 * code reaches the pixels through getBitmap or getRGB.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * MIDP Image over an Android Bitmap. Images from createImage(w, h) are mutable (white at first)
 * and give a Graphics that draws into them; decoded images are immutable.
 */
public class Image {
	private Bitmap bitmap;
	private boolean mutable;

	private Image(Bitmap bitmap, boolean mutable) {
		this.bitmap = bitmap;
		this.mutable = mutable;
	}

	public static Image createImage(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// eraseColor covers every pixel with opaque white before any Graphics can draw.
		b.eraseColor(0xffffffff);
		return new Image(b, true);
	}

	/** Decodes PNG or JPEG data; IllegalArgumentException when it cannot be decoded. */
	public static Image createImage(byte[] data, int offset, int length) {
		return createImage(data, offset, length, null);
	}

	/** Not in MIDP: decodes into the given pixel format (null: the decoder's choice). */
	public static Image createImage(byte[] data, int offset, int length, Bitmap.Config config) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		if (config != null)
			o.inPreferredConfig = config;
		Bitmap b = BitmapFactory.decodeByteArray(data, offset, length, o);
		// decodeByteArray returns null rather than throwing when it cannot decode, so this check
		// turns that into the MIDP exception.
		if (b == null)
			throw new IllegalArgumentException("image data cannot be decoded");
		return new Image(b, false);
	}

	/**
	 * The region (x, y, width, height) of image turned by a MIDP Sprite transform:
	 * 0 none, 1 mirror+rot180, 2 mirror, 3 rot180, 4 mirror+rot270, 5 rot90, 6 rot270,
	 * 7 mirror+rot90 (mirror first, rotations clockwise). 4-7 swap width and height.
	 */
	public static Image createImage(Image image, int x, int y, int width, int height, int transform) {
		Matrix m = new Matrix();
		// Mirroring is set first and rotations are added after it with postRotate, so the flip
		// happens before the turn. Example: transform 7 flips left-right, then turns 90 degrees.
		if (transform == 1 || transform == 2 || transform == 4 || transform == 7)
			m.setScale(-1, 1);
		switch (transform) {
		case 1:
		case 3:
			m.postRotate(180);
			break;
		case 4:
		case 6:
			m.postRotate(270);
			break;
		case 5:
		case 7:
			m.postRotate(90);
			break;
		}
		// createBitmap makes the result as large as the transformed region, so a 20x10 region
		// under transform 5 comes back 10x20. With filter false, pixels are copied without
		// smoothing.
		return new Image(Bitmap.createBitmap(image.bitmap, x, y, width, height, m, false), false);
	}

	/** MIDP createRGBImage: an immutable image of 0xAARRGGBB pixels (alpha kept if processAlpha). */
	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		Bitmap b = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
		if (!processAlpha)
			b.setHasAlpha(false);
		return new Image(b, false);
	}

	/** MIDP getRGB: the region's pixels as 0xAARRGGBB. */
	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		// scanlength is the distance between rows in rgbData, so the region can be written into a
		// wider array.
		bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}

	/** Not in MIDP: the backing Bitmap. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** A new Graphics drawing into this mutable image. */
	public Graphics getGraphics() {
		if (!mutable)
			throw new IllegalStateException("image is immutable");
		// Each call makes a new Canvas and Graphics, so translation, clip and colour set on an
		// earlier Graphics do not carry over.
		return new Graphics(new android.graphics.Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
