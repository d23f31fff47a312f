/*
 * Mutable size holder; GWidget hands out its own instance, so changes take effect at once.
 */
package com.tordetix.core.gui.Utility;

/**
 * A widget's size in pixels.
 */
public class GDimension
{
	public int width;

	public int height;
}
