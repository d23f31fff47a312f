/*
 * Declares what an attached sprite must supply: drawing either at a given screen point or at the
 * view offset, and reporting its box.
 */
package com.tordetix.core.sprite;

import javax.microedition.lcdui.Graphics;

/**
 * Something that can hang on a hook of another sprite's animation (a rider on a horse or a
 * vehicle): Equipments draws it at the hook point and asks for its box.
 */
public abstract class Sprite {
	/** atPoint: (x, y) is the screen point to draw at; else the view offset. */
	public abstract void drawSprite(Graphics g, int x, int y, boolean atPoint);

	public abstract int[] getAnimateBox(int[] box);
}
