/*
 * Advances and draws one animate for an owner. Callers call cycle once per game tick and draw once
 * per frame, and setAnimate or setAction choose what plays. Each player keeps its own index, tick,
 * mirror and equipment. It pushes mirror and equipment into the PipAnimateSet just before drawing,
 * because the set holds only one of each at a time and several players may use it. Each player
 * gets a distinct key from a static counter.
 */
package com.tordetix.core.animate;

import com.tordetix.core.image.EquipmentSet;
import com.tordetix.core.image.Equipments;
import com.tordetix.core.image.PipAnimateSet;
import com.tordetix.core.sprite.Sprite;
import com.tordetix.core.util.Const;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animate of a PipAnimateSet for its owner. frame is the tick within the animate and
 * moves one step every filterTick cycles (every cycle below 2). ALWAYS loops; ONCE and HOLD stop
 * on the last tick and end there: an ended ONCE play draws nothing, an ended HOLD play keeps the
 * last tick unless lastCheck is set. The end is reported once to the callback given with
 * setAnimate; a restart (setAnimate, or setAction onto another animate) plays again.
 */
public class AnimatePlayer
{
	/**
	 * The last key handed out; the first player constructed gets 1.
	 */
	private static int nextKey;

	/**
	 * A tick index, not a frame id: PipAnimateSet maps it to the key it falls in.
	 */
	public int frame;
	public int offx;
	public int offy;

	private String name;
	private PipAnimateSet animate;
	private int key = ++nextKey;
	private int index;
	private boolean mirror;
	private boolean shown = true;
	private int anchor;
	private int order;
	private int playType = Const.ANIMATE_PLAY_TYPE_ALWAYS;
	private int filterTick;
	private int filterCount;
	private boolean lastCheck;
	private boolean end;
	private int callBackIndex;
	private IAnimateCallback callback;
	private Object callbackData;
	private Equipments equipments;

	public AnimatePlayer(String name, PipAnimateSet animate)
	{
		this.name = name;
		this.animate = animate;
	}

	public void cycle()
	{
		if (end)
			return;
		// With filterTick 3, the first two calls only count (filterCount 1, then 2) and the third
		// advances, so the animate runs at a third of the rate; 0 or 1 advances on every call.
		if (filterTick > 1 && ++filterCount < filterTick)
			return;
		filterCount = 0;
		// Example: keys of 2 and 3 ticks give length 5, so frame goes 0..4; at 4, frame+1 equals
		// 5, so an ALWAYS play wraps to 0 and any other play ends, leaving frame on the last tick.
		if (frame + 1 < animate.getAnimateLength(index))
		{
			frame++;
		}
		else if (playType == Const.ANIMATE_PLAY_TYPE_ALWAYS)
		{
			frame = 0;
		}
		else
		{
			// end makes later cycles return at once, so the callback fires only once per play.
			end = true;
			if (callback != null)
				callback.animatePlayEnd(this, callBackIndex, callbackData);
		}
	}

	/** Draws at x+offx, y+offy with this player's mirror and equipment. */
	public void draw(Graphics g, int x, int y)
	{
		// && binds tighter than ||, so this reads: hidden, or ended and either ONCE or lastCheck.
		if (!shown || end && (playType == Const.ANIMATE_PLAY_TYPE_ONCE || lastCheck))
			return;
		// The set is shared, so the painter and mirror are set on every draw; a null equipments
		// clears any painter another player left.
		animate.setHookPainter(equipments);
		animate.setMirror(mirror);
		animate.drawAnimateFrame(g, index, frame, x + offx, y + offy);
	}

	public PipAnimateSet getAnimate()
	{
		return animate;
	}

	/** The box of an animate around the anchor, flipped when mirrored. */
	public int[] getAnimateBox(int[] box, int index)
	{
		// Mirroring reflects the box around the anchor: x 5, w 10 becomes x -15, still covering 10
		// pixels from -15 to -5.
		box = animate.getAnimateBox(box, index);
		if (mirror)
			box[0] = -box[0] - box[2];
		return box;
	}

	public int getAnimateIndex()
	{
		return index;
	}

	public int getAnimateLength()
	{
		return animate.getAnimateLength(index);
	}

	public String getAnimateName()
	{
		return name;
	}

	public Equipments getEquipments()
	{
		// Created lazily, so players without equipment never build one; unequip, getPartName and
		// isEquiped treat null as nothing equipped.
		if (equipments == null)
			equipments = new Equipments(animate);
		return equipments;
	}

	public int getKey()
	{
		return key;
	}

	/** The name a part was equipped under, or null. */
	public String getPartName(String equipName)
	{
		return equipments == null ? null : equipments.getKeyName(equipName);
	}

	public boolean isEquiped(String name)
	{
		return equipments != null && equipments.isEquiped(name);
	}

	public boolean isMirror()
	{
		return mirror;
	}

	/** Also set on the animate, for callers that draw it directly. */
	public void setMirror(boolean mirror)
	{
		this.mirror = mirror;
		animate.setMirror(mirror);
	}

	public void setAnchor(int anchor)
	{
		this.anchor = anchor;
	}

	public int getAnchor()
	{
		return anchor;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	public int getOrder()
	{
		return order;
	}

	public void setShown(boolean shown)
	{
		this.shown = shown;
	}

	public boolean isShown()
	{
		return shown;
	}

	public boolean isEnd()
	{
		return end;
	}

	public void setOffset(int x, int y)
	{
		offx = x;
		offy = y;
	}

	public void setPlayType(int playType)
	{
		this.playType = playType;
	}

	public int getPlayType()
	{
		return playType;
	}

	public void setFilterTick(int tick)
	{
		filterTick = tick;
	}

	public void setLastCheck(boolean check)
	{
		lastCheck = check;
	}

	/** Starts the animate from its first tick. */
	public void setAnimate(int index, int playType, int callBackIndex, IAnimateCallback callBackParams, Object data)
	{
		this.index = index;
		this.playType = playType;
		this.callBackIndex = callBackIndex;
		this.callback = callBackParams;
		this.callbackData = data;
		frame = 0;
		// filterCount is reset too, so the first tick lasts a full filterTick cycles.
		filterCount = 0;
		end = false;
	}

	/**
	 * Picks the animate of an action facing dir (Const.DIR_*) from the directions the set stores.
	 * With three, left plays right mirrored. Restarts only when the animate changes.
	 */
	public void setAction(int action, int dir)
	{
		// For any dirCount other than 3 or 4, the index is the action itself and dir is ignored.
		int dirs = animate.dirCount;
		int newIndex = action;
		boolean newMirror = false;
		if (dirs == 4)
		{
			// dir is used directly as the offset, so action 2 with dir 3 is animate 11.
			newIndex = action * 4 + dir;
		}
		else if (dirs == 3)
		{
			newMirror = dir == Const.DIR_LEFT;
			// Three directions are stored as down 0, right 1, up 2, with left using slot 1; action
			// 2 facing left is animate 7, drawn mirrored.
			newIndex = action * 3 + (dir == Const.DIR_DOWN ? 0 : dir == Const.DIR_UP ? 2 : 1);
		}
		// Mirror is applied even when the index stays the same, so turning between left and right
		// in a three-direction set flips the sprite without restarting it.
		setMirror(newMirror);
		// The same index keeps frame, end, playType and callback; a new index restarts play but
		// keeps the old playType and callback.
		if (newIndex != index)
		{
			index = newIndex;
			frame = 0;
			filterCount = 0;
			end = false;
		}
	}

	public void equip(String name, EquipmentSet set)
	{
		getEquipments().equip(name, set);
	}

	public void equip(String name, int hookId, Sprite sprite)
	{
		getEquipments().equip(name, hookId, sprite);
	}

	/** Returns the EquipmentSet taken off, or null. */
	public EquipmentSet unequip(String name)
	{
		return equipments == null ? null : equipments.unequip(name);
	}
}
