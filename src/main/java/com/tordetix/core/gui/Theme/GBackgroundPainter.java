/*
 * Abstract painter that a widget holds by reference, so one instance can serve many widgets.
 */
package com.tordetix.core.gui.Theme;

import com.tordetix.core.gui.GWidget;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a widget's look; a widget calls its painter before its children.
 */
public abstract class GBackgroundPainter
{
	public abstract void draw(GWidget widget, Graphics g);
}
