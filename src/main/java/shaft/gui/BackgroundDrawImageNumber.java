/*
 * Draws an int as a row of ImageSet frames, one per character of its decimal text, each placed
 * right after the previous frame.
 */
package shaft.gui;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.gui.Theme.GBackgroundPainter;
import com.tordetix.core.image.ImageSet;

import javax.microedition.lcdui.Graphics;

/**
 * A number drawn with digit frames: zeroFrame..zeroFrame+9 are 0-9 and zeroFrame+10 the minus
 * sign, left to right from the widget's corner moved by the offsets.
 */
public class BackgroundDrawImageNumber extends GBackgroundPainter
{
	ImageSet image;
	int number;
	int zeroFrame;
	int offsetX;
	int offsetY;

	public void setImageNumber(ImageSet image, int number, int zeroFrame, int offsetX, int offsetY)
	{
		this.image = image;
		this.number = number;
		this.zeroFrame = zeroFrame;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public void draw(GWidget widget, Graphics g)
	{
		if (image == null)
		{
			return;
		}
		widget.getAbsolutePosition(GWidget.bufferPoint);
		String digits = String.valueOf(number);
		int x = GWidget.bufferPoint.x + offsetX;
		int y = GWidget.bufferPoint.y + offsetY;
		for (int i = 0; i < digits.length(); i++)
		{
			char c = digits.charAt(i);
			// Example: number -12 with zeroFrame 20 draws frames 30, 21 and 22. Each frame is
			// advanced past by its own width, so digits of different widths stay packed.
			int frame = zeroFrame + (c == '-' ? 10 : c - '0');
			image.drawFrame(g, frame, x, y);
			x += image.getFrameWidth(frame);
		}
	}
}
