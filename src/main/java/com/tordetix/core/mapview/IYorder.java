/*
 * The draw-order contract for map objects. GameView orders objects by these getters and then calls
 * drawYorder with the view offset.
 */
package com.tordetix.core.mapview;

import javax.microedition.lcdui.Graphics;

/**
 * Something GameView sorts into its draw order by y (and layer) and draws in that order.
 */
public interface IYorder {
	/** {x, y, w, h} on the map, filled into box and returned. */
	int[] getAnimateBox(int[] box);

	int getX();

	int getY();

	int getLayerIndex();

	void drawYorder(Graphics g, int viewX, int viewY);
}
