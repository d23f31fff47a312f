/*
 * Paints one client widget with a BackgroundPainterEx in its normal, focused and selected states
 * and compares three sampled pixels per state with the colours set on the painter. Each state is
 * read through look(), which paints into a fresh 40x40 image, and hex(), which turns a pixel into
 * six hex digits.
 */
package shaft.gui;

import static org.junit.Assert.assertEquals;

import com.tordetix.core.gui.GGui;
import com.tordetix.core.gui.GWidget;
import com.tordetix.core.script.GTL;

import javax.microedition.lcdui.Image;

import launcher.GameRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import shaft._MIDlet;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundPainterExTest
{
	@Test
	public void normalFocusedAndSelectedLookApart() throws Exception
	{
		new _MIDlet();
		GTL gtl = new GTL("ui", new byte[0], null, (byte) 1);
		GWidget w = GGui.getInstance().addClientWidget(gtl, 1, 0, 10, 10, 20, 20, 0);
		BackgroundPainterEx p = new BackgroundPainterEx();
		w.setBackgroundPainter(p);
		p.setBkgColor(0x0000FF);
		p.setBkgPainted(true);
		p.setFocusBkgColor(0x00FF00);
		p.setFocusBkgPainted(true);
		p.setModeColor(0xFF0000);
		p.setModePainted(true);
		p.setMultiBorderColor(new int[] { 0xFFFFFF });
		p.setBorderPainted(true);
		p.setMultiSelectColor(new int[] { 0xFFFF00 });
		p.backGroundBackColor = new BackgroundBackColor();
		p.backGroundBackColor.setBackColor(true, false, 0x000080, 0x800000, 5, 5);
		// pixels: fill at (12,12), back colour at (20,20), ring at (10,10)
		assertEquals("0000ff 000080 ffffff", look(w));
		w.setFocused(true);
		assertEquals("00ff00 000080 ffffff", look(w));
		// Selected wins over focus: the fill, the back colour and the ring all switch, to the mode
		// colour, the second back colour and the select colour.
		w.setSelected(true);
		assertEquals("ff0000 800000 ffff00", look(w));
	}

	static String look(GWidget w)
	{
		Image img = Image.createImage(40, 40);
		w.paint(img.getGraphics());
		int[] px = new int[40 * 40];
		img.getRGB(px, 0, 40, 0, 0, 40, 40);
		// The index is y*40+x, so (12,12) is px[492], (20,20) is px[820] and (10,10) is px[410].
		return hex(px[12 * 40 + 12]) + " " + hex(px[20 * 40 + 20]) + " " + hex(px[10 * 40 + 10]);
	}

	static String hex(int c)
	{
		// OR-ing in bit 24 forces seven hex digits and substring(1) drops the leading 1, so
		// 0x0000FF becomes 10000ff and then 0000ff; alpha is masked off first.
		return Integer.toHexString(0x1000000 | (c & 0xFFFFFF)).substring(1);
	}
}
