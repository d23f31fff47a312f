/*
 * Mutable rectangle in screen pixels, written in place into the object the caller passes.
 */
package com.tordetix.core.gui.Utility;

/**
 * A screen rectangle, filled by GWidget.getContentArea.
 */
public class GRect
{
	public int x;

	public int y;

	public int width;

	public int height;
}
