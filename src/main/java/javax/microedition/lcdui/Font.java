/*
 * getFont interns fonts: one shared instance per style and size pair, built once. Its height and
 * baseline are measured from its Paint at construction and never change.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * MIDP Font over an Android Paint (the system typeface, which carries CJK glyphs).
 * Size: the MIDP values SIZE_MEDIUM (0), SIZE_SMALL (8) and SIZE_LARGE (16) give 16, 12 and
 * 20 pixel text; any other value is taken as a pixel size, as scripts may pass one.
 * Face is ignored; style takes bold (1), italic (2) and STYLE_UNDERLINED.
 */
public class Font {
	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_UNDERLINED = 4;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_LARGE = 16;

	/**
	 * Keyed by style in the high 16 bits and size in the low 16 bits, so face takes no part. For
	 * example, bold (1) with SIZE_LARGE (16) gives 65536 + 16 = 65552.
	 */
	private static Hashtable fonts = new Hashtable();

	final Paint paint = new Paint();
	private int height, baseline;

	private Font(int style, int size) {
		int px = size == SIZE_MEDIUM ? 16 : size == SIZE_SMALL ? 12 : size == SIZE_LARGE ? 20 : size;
		paint.setAntiAlias(true);
		// style & 3 keeps the bold and italic bits, which line up with Typeface's BOLD (1), ITALIC
		// (2) and BOLD_ITALIC (3). The underline bit is applied separately.
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, style & 3));
		paint.setUnderlineText((style & STYLE_UNDERLINED) != 0);
		paint.setTextSize(px);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Android's ascent is negative, so an ascent of -15 and a descent of 4 give a baseline of
		// 15 and a height of 19.
		baseline = -fm.ascent;
		height = fm.descent - fm.ascent;
	}

	/**
	 * synchronized so two threads cannot build and store different Fonts for the same key.
	 */
	public static synchronized Font getFont(int face, int style, int size) {
		Integer key = new Integer(style << 16 | size & 0xffff);
		Font f = (Font) fonts.get(key);
		if (f == null) {
			f = new Font(style, size);
			fonts.put(key, f);
		}
		return f;
	}

	public static Font getDefaultFont() {
		return getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
	}

	public int stringWidth(String str) {
		// Rounded up so a string never measures narrower than it draws: 10.2 gives 11.
		return (int) Math.ceil(paint.measureText(str));
	}

	public int getHeight() {
		return height;
	}

	/** Distance from the top of a line to its baseline. */
	public int getBaselinePosition() {
		return baseline;
	}
}
