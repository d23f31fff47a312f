/*
 * Collects labels and icons during the map pass and draws them on top afterwards. Each item keeps
 * its screen position and whether its sprite is in the sky. The draw call filters by sky state and
 * either empties the queue or keeps it for the next frame.
 */
package com.tordetix.core.mapview;

import com.tordetix.core.image.ImageSet;
import com.tordetix.core.util.Const;
import com.tordetix.core.util.GraphicsUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Things queued while the map and sprites are drawn (head strings and their icons) that are drawn
 * over all of them afterwards, in screen coordinates. Each item is Object[]{String or ImageSet,
 * int[]{x, y, colour or frame}, Boolean in sky}.
 */
public class PendingDrawItem {
	private Vector items = new Vector();

	public PendingDrawItem() {
	}

	/** A string centred on x with its bottom at y. */
	public void addString(String str, int x, int y, int color, boolean sky) {
		items.addElement(new Object[] {str, new int[] {x, y, color}, new Boolean(sky)});
	}

	/** A frame of image with its top left at x, y. */
	public void addImage(ImageSet image, int frame, int x, int y, boolean sky) {
		items.addElement(new Object[] {image, new int[] {x, y, frame}, new Boolean(sky)});
	}

	/**
	 * Draws the queued items; while the role is in the sky only the items of sprites in the sky.
	 * The queue is emptied unless keep is set.
	 */
	public void drawPendingItems(Graphics g, boolean inSky, boolean keep) {
		Object[] all = new Object[items.size()];
		// The queue is copied and, unless kept, emptied before drawing, so items queued during
		// drawing wait for the next call.
		items.copyInto(all);
		if (!keep) {
			items.removeAllElements();
		}
		for (int i = 0; i < all.length; i++) {
			Object[] item = (Object[]) all[i];
			int[] p = (int[]) item[1];
			// Sky items are drawn in both states; ground items only while the role is not in the
			// sky.
			if (inSky && !((Boolean) item[2]).booleanValue()) {
				continue;
			}
			if (item[0] instanceof String) {
				// p[2] is the colour here, with a black 3D edge. For images, p[2] is the frame.
				GraphicsUtil.draw3DString(g, (String) item[0], p[0], p[1], p[2], Const.CL_BLACK,
						Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				((ImageSet) item[0]).drawFrame(g, p[2], p[0], p[1]);
			}
		}
	}
}
