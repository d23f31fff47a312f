/*
 * Wraps a player with a fixed animate index, play type and position. startPlay restarts that
 * animate with no end callback, and cycle and draw pass straight through to the player, so a movie
 * can start each unit at its own tick.
 */
package com.tordetix.core.animate;

import javax.microedition.lcdui.Graphics;

/**
 * One animate of a MoviePlayer: played at x, y from the movie tick startPlayPoint on.
 */
public class MovieUnit
{
	public int startPlayPoint;
	private AnimatePlayer player;
	private int index;
	private int playType;
	private int x;
	private int y;

	public MovieUnit(AnimatePlayer player, int index, int playType, int x, int y, int startPlayPoint)
	{
		this.player = player;
		this.index = index;
		this.playType = playType;
		this.x = x;
		this.y = y;
		this.startPlayPoint = startPlayPoint;
	}

	public void startPlay()
	{
		player.setAnimate(index, playType, -1, null, null);
	}

	public void cycle()
	{
		player.cycle();
	}

	public void draw(Graphics g)
	{
		player.draw(g, x, y);
	}
}
