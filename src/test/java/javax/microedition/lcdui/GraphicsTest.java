/*
 * Checks the J2ME Graphics port drawing into a 40x40 Android bitmap. It covers drawImage anchors,
 * setColor dropping the top byte, drawRect covering one pixel more than its size, and a clip that
 * follows translate and only narrows under clipRect. GameRunner is needed so the sandbox loads
 * these javax classes.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.annotation.GraphicsMode;

import launcher.GameRunner;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	private Bitmap bmp;
	private Graphics g;

	@Before
	public void surface() {
		bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		g = new Graphics(new android.graphics.Canvas(bmp), 40, 40);
	}

	/**
	 * A 4x4 opaque green image whose corners show where drawImage placed it.
	 */
	private Image square() {
		Image img = Image.createImage(4, 4);
		Graphics ig = img.getGraphics();
		ig.setColor(0x00ff00);
		ig.fillRect(0, 0, 4, 4);
		return img;
	}

	@Test
	public void anchorsPlaceImagesAndZeroIsTopLeft() {
		Image img = square();
		// Anchor 0 acts as top-left, so (10,10) is the first green pixel. BOTTOM|RIGHT at 30
		// covers 26..29, so 29 is green and 30 is not. Centred at 20, the image starts at 20-2=18.
		g.drawImage(img, 10, 10, 0);
		g.drawImage(img, 30, 30, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawImage(img, 20, 20, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals(0xff00ff00, bmp.getPixel(10, 10));
		assertEquals(0, bmp.getPixel(9, 9));
		assertEquals(0xff00ff00, bmp.getPixel(29, 29));
		assertEquals(0, bmp.getPixel(30, 30));
		assertEquals(0xff00ff00, bmp.getPixel(18, 18));
		assertEquals(0, bmp.getPixel(17, 17));
	}

	@Test
	public void colourIgnoresHighByteAndRectCoversOneMore() {
		g.setColor(0x000000ff);
		// drawRect(5,5,10,10) outlines 5..15, so (15,15) is on the edge, (10,10) is the empty
		// inside and (16,16) is outside; the colour comes out opaque blue.
		g.drawRect(5, 5, 10, 10);
		assertEquals(0xff0000ff, bmp.getPixel(15, 15));
		assertEquals(0, bmp.getPixel(10, 10));
		assertEquals(0, bmp.getPixel(16, 16));
	}

	@Test
	public void clipRoundTripsThroughTranslateAndOnlyNarrows() {
		g.setClip(5, 6, 20, 10);
		// After translate(2,3), the clip set at (5,6) reads (3,3). clipRect(10,0,30,30) then
		// intersects it: x runs from max(3,10)=10 to min(23,40)=23, width 13, and the height stays
		// 10.
		g.translate(2, 3);
		assertEquals(3, g.getClipX());
		assertEquals(3, g.getClipY());
		g.clipRect(10, 0, 30, 30);
		assertEquals(10, g.getClipX());
		assertEquals(13, g.getClipWidth());
		assertEquals(10, g.getClipHeight());
		int x = g.getClipX(), y = g.getClipY(), w = g.getClipWidth(), h = g.getClipHeight();
		g.setClip(0, 0, 40, 40);
		// setClip replaces the clip instead of intersecting it, so setting the full surface and
		// then the saved values gives back the same rectangle.
		g.setClip(x, y, w, h);
		assertEquals(x, g.getClipX());
		assertEquals(y, g.getClipY());
		g.setColor(0xffffff);
		// The clip covers device pixels x 12..24 and y 6..15, since translated 10 and 3 add the
		// offsets 2 and 3. So (12,6) turns white, while (11,6) to its left and (12,16) below it
		// stay clear.
		g.fillRect(-5, -5, 50, 50);
		assertEquals(0xffffffff, bmp.getPixel(12, 6));
		assertEquals(0, bmp.getPixel(11, 6));
		assertEquals(0, bmp.getPixel(12, 16));
	}
}
