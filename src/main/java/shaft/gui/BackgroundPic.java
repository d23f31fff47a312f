/*
 * Paints a widget background from frames of an ImageSet, placed relative to the widget's absolute
 * position. The setters store frame indices and offsets, and draw layers up to three frames: a
 * back-focus frame at the widget origin, then the normal or focus frame, then an optional quality
 * overlay from a second image set. A frame index of -1 disables that layer. The main and
 * back-focus frames share one image field, so the most recent setter decides which set both come
 * from.
 */
package shaft.gui;

import com.tordetix.core.gui.GWidget;
import com.tordetix.core.gui.Theme.GBackgroundPainter;
import com.tordetix.core.image.ImageSet;

import javax.microedition.lcdui.Graphics;

public class BackgroundPic extends GBackgroundPainter
{
	ImageSet image;
	short index = -1 ;
	short focusIndex = -1;
	short tran;
	short backFocusIndex = -1;
	short offX;
	short offY;
	ImageSet qualityImage;
	short qualityOffX;
	short qualityOffY;
	short qualityTran;
	short qualityindex;
	boolean isDrawQuality;
	
	public void setBackPic(ImageSet image, short index ,short trans ,short offX, short offY)
	{
		this.image = image;
		this.index = index;
		this.tran = trans;
		this.offX = offX;
		this.offY = offY;
	}
	

	public void setBackFocusPic(ImageSet image,short backFocusIndex)
	{
		this.image = image;
		this.backFocusIndex = backFocusIndex;
	}
	public void setBackPics(ImageSet image, short index, short focusIndex, short trans ,short offX , short offY)
	{
		this.image = image;
		this.focusIndex = focusIndex;
		this.index = index;
		this.tran = trans;
		this.offX = offX;
		this.offY = offY;
	}
	
	/**
	 * Quality fields change only when isDrawQuality is true, so passing false turns the overlay
	 * off but keeps the old frame settings.
	 */
	public void setQualityBackPic(ImageSet image, boolean isDrawQuality, short index, short trans, short offX , short offY){
		this.isDrawQuality = isDrawQuality;
		if (this.isDrawQuality) {
			qualityindex = index;
			qualityTran = trans;
			qualityOffX = offX;
			qualityOffY = offY;
			qualityImage = image;
		}
	}

	public void draw(GWidget widget, Graphics g)
	{
		// Writes into the shared static bufferPoint; every drawFrame below reads the position from
		// it.
		widget.getAbsolutePosition(GWidget.bufferPoint);
		widget.getSize();
		// Drawn first, at the widget origin with no transform and without offX/offY, so the main
		// frame paints over it.
		if ( backFocusIndex > -1 && image != null && widget.isFocused() )
		{
			image.drawFrame(g,backFocusIndex,GWidget.bufferPoint.x,GWidget.bufferPoint.y,0);
		}
		if ( index > -1 && image != null)
		{
			// The focus frame replaces the normal frame when the widget is selected or focused,
			// but only if a focus index was set.
			if ((widget.isSelected()|| widget.isFocused() )&& focusIndex > -1)
				image.drawFrame(g, focusIndex, GWidget.bufferPoint.x + offX ,GWidget.bufferPoint.y + offY,tran);
			else
				image.drawFrame(g, index, GWidget.bufferPoint.x + offX ,GWidget.bufferPoint.y + offY,tran);
		}
		
		if(isDrawQuality && qualityindex > -1)
			qualityImage.drawFrame(g, qualityindex, GWidget.bufferPoint.x + qualityOffX ,GWidget.bufferPoint.y + qualityOffY,qualityTran);
	}

}
