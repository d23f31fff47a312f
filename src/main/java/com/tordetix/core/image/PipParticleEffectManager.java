/*
 * Serves particle effects by name and caches, in a table, what the resource manager returns. A
 * lookup that finds nothing is not cached, so it is asked for again on later calls.
 */
package com.tordetix.core.image;

import com.tordetix.core.entry.GameMain;

import java.util.Hashtable;

/**
 * Keeps the .pec particle effects by name. Nothing in the game draws particles, so the player handed
 * out is the effect's data as the resource manager holds it; the id (0 from AnimateCache) is not
 * used.
 */
public class PipParticleEffectManager
{
	private Hashtable effects;

	public PipParticleEffectManager()
	{
		clear();
	}

	public void clear()
	{
		// A fresh table drops every cached effect, so later calls fetch them again from the
		// resource manager.
		effects = new Hashtable();
	}

	/** Returns null while the effect is not held locally. */
	public Object getPlayer(String name, int id)
	{
		Object player = effects.get(name);
		if (player == null)
		{
			// The id argument plays no part in the lookup; only the name decides the result.
			player = GameMain.resourceManager.findResource(name);
			if (player != null)
				effects.put(name, player);
		}
		return player;
	}
}
