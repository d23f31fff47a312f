/*
 * Lists what a game supplies to GameMain: setup, a per-tick update, painting with a debug overlay,
 * its world, and pointer press, drag and release, each in two forms taking x and y.
 */
package com.tordetix.core.entry;

import com.tordetix.core.world.GameWorld;
import javax.microedition.lcdui.Graphics;

/** What GameMain drives: the game's start, cycle, painting and touch handling. */
public interface GameEntry {
	void init();
	void cycle();
	void paint(Graphics g);
	void paintDebugInfo(Graphics g);
	GameWorld getWorld();
	void pointPressed(int x, int y);
	void pointPressed2(int x, int y);
	void pointDragged(int x, int y);
	void pointDragged2(int x, int y);
	void pointReleased(int x, int y);
	void pointReleased2(int x, int y);
}
