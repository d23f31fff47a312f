/*
 * Links a body animation to one piece of equipment. The body's frame id is translated through
 * frameMap into a frame of the equipment's own animate set, which is then drawn or measured at the
 * hook position. The constructor reads the map and then the embedded set from the same stream, so
 * EquipmentSet can read units back to back.
 */
package com.tordetix.core.image;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * What one equipment unit draws on a hook for each frame of the body. Layout: short count; per
 * body frame: short equipment frame (-1 = nothing); then the unit's PipAnimateSet with its images.
 */
public class EquipmentAnimateMap
{
	public PipAnimateSet equipAniSet;
	private int[] frameMap;

	EquipmentAnimateMap(DataInputStream in) throws IOException
	{
		frameMap = new int[in.readUnsignedShort()];
		for (int i = 0; i < frameMap.length; i++)
			frameMap[i] = in.readShort();
		equipAniSet = new PipAnimateSet(in);
	}

	private int map(int frameId)
	{
		// Ids outside the map give -1, so a body frame beyond the map shows no equipment.
		return frameId >= 0 && frameId < frameMap.length ? frameMap[frameId] : -1;
	}

	/** x, y is the hook point; the frame is drawn around it. */
	public void paintHook(Graphics g, int frameId, int x, int y, boolean isMirror)
	{
		int f = map(frameId);
		if (f >= 0)
			equipAniSet.drawFrame(g, f, x, y, isMirror);
	}

	/** Writes the box of the unit's frame for this body frame relative to the hook; leaves it when none. */
	public void getBox(int frameId, int[] box)
	{
		int f = map(frameId);
		if (f >= 0)
			equipAniSet.getFrameBox(f, box);
	}
}
