package shaft.gui;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.gui.Theme.GBackgroundPainter;
import com.tordetix.core.gui.Utility.GDimension;

import javax.microedition.lcdui.Graphics;

public class BackgroundTwinkle extends GBackgroundPainter
{
	boolean isChanged;
	int [] multiTwinkleColor;
	int [] multiWinkColor;
	short interval = 0;
	int count;
	int[] selectedColor;
	boolean isTwinkle;
	
	/**
	 * interval must be non-zero when isTwinkle is true, because draw divides by it.
	 */
	public void setTwinkleColor(boolean isTwinkle ,int[] colors,int[] winkColor , short interval)
	{
		this.isTwinkle = isTwinkle;
		if(isTwinkle)
		{
			multiTwinkleColor = colors;
			multiWinkColor = winkColor;
			this.interval = interval;
		}
	}
	
	/**
	 * Each color entry i draws a 1 px ring inset by i, outermost first.
	 */
	public void draw(GWidget widget, Graphics g) {
		int xOffset = 1;
		int yOffset = 1;
		int borderWidth = 1;
		int borderHeight = 1;
		widget.getAbsolutePosition(GWidget.bufferPoint);
		GDimension dim = widget.getSize();
		if(isTwinkle && (multiTwinkleColor != null || multiWinkColor != null))
		{
			// The two color sets swap every interval draw calls. Example: interval 10 shows colors for
			// calls 0-9 and winkColor for calls 10-19. A null set leaves its phase blank.
			if(count%interval == 0)
			{
				if(!isChanged)
				{
					selectedColor = multiTwinkleColor;
					isChanged = true;
				}
				else
				{
					selectedColor = multiWinkColor;
					isChanged = false;
				}
			}
					
			if(selectedColor != null)
			{			
				for (int i = 0; i<selectedColor.length; i++) {
					g.setColor(selectedColor [i]);
					g.fillRect(GWidget.bufferPoint.x + i*xOffset, GWidget.bufferPoint.y + i*yOffset,  dim.width - i*2*yOffset, yOffset);
					g.fillRect(GWidget.bufferPoint.x + i*xOffset, GWidget.bufferPoint.y + i*yOffset,  borderWidth, dim.height - i*2*yOffset);
					g.fillRect(GWidget.bufferPoint.x + i*xOffset, GWidget.bufferPoint.y + dim.height - (i + 1)*borderHeight,  dim.width - i*2*xOffset, borderHeight);
					g.fillRect(GWidget.bufferPoint.x + dim.width - (i + 1)*borderWidth, GWidget.bufferPoint.y + i,  xOffset, dim.height - i*2*yOffset);
				}
			}
			// count only advances while twinkling, so the phase freezes when disabled.
			count++;
		}			
	}

}
