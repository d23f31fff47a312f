/*
 * Mutable x, y pair that callers pass in to be filled, so no new object is needed.
 */
package com.tordetix.core.gui.Utility;

/**
 * A screen position, filled by GWidget.getAbsolutePosition.
 */
public class GPoint
{
	public int x;

	public int y;
}
