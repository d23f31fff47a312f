/*
 * Attaches named equipment to the hook slots of a body animation set, and registers itself as that
 * body's hook painter so the body can call paintHook and getBox for each hook. Equipment comes in
 * two kinds. An EquipmentSet's units go into hookAnimates, but only those units listed for the
 * body's file name. A single Sprite goes into hookSprites. The equiped table remembers which kind
 * each name holds, and equipping a name first removes whatever that name held before. After
 * release nulls every field, the instance can no longer be used.
 */
package com.tordetix.core.image;

import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.animate.IAnimateOwner;
import com.tordetix.core.sprite.Sprite;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Equipments{
	private PipAnimateSet body;
	/**
	 * Holds either an EquipmentSet or a Sprite under each name; unequip(String) uses the runtime
	 * type to decide which hook array to clear.
	 */
	private Hashtable equiped = new Hashtable();
	/**
	 * Indexed by the hook index returned by body.findHook, not by the hook id, and allocated
	 * lazily with body.hookCount slots.
	 */
	private EquipmentAnimateMap[] hookAnimates;
	private Sprite[] hookSprites;

	public Equipments(PipAnimateSet ani) {
		body = ani;
		body.setHookPainter(this);
	}

	public EquipmentSet equip(String name, EquipmentSet equSet) {
		// The previous entry under the same name is removed first, but it is returned only if it
		// was an EquipmentSet.
		EquipmentSet ret = unequip(name);

		if (hookAnimates == null) {
			hookAnimates = new EquipmentAnimateMap[body.hookCount];
		}

		int size = equSet.bodyNames.length;
		String bodyName = body.fileName;
		//载入装备
		for (int i = 0; i < size; i++) {
			// Only units whose bodyNames entry equals this body's file name are installed, and
			// hooks the body lacks (negative index) are skipped.
			if (equSet.bodyNames[i].equals(bodyName)) {
				int index = body.findHook(equSet.hookIds[i]);
				if(index>=0)hookAnimates[index] = equSet.hookUnits[i];
			}
		}

		equiped.put(name, equSet);
		return ret;
	}

	public EquipmentSet equip(String name, int hookID, Sprite sprite) {
		EquipmentSet ret = unequip(name);

		if (hookSprites == null) {
			hookSprites = new Sprite[body.hookCount];
		}
		//载入装备
			int index = body.findHook(hookID);
			if(index>=0)hookSprites[index] = sprite;

		equiped.put(name, sprite);
		return ret;
	}

	public boolean isEquiped(String name) {
		return equiped.get(name) != null;
	}

	public EquipmentSet unequip(String name) {
		EquipmentSet ret;
		Object obj = equiped.get(name);
		if (obj == null) {
			ret = null;
		} else if (obj instanceof EquipmentSet) {
			unequip((EquipmentSet) obj);
			equiped.remove(name);
			ret = (EquipmentSet) obj;
		} else {
			unequip((Sprite) obj);
			equiped.remove(name);
			ret = null;
		}

		return ret;
	}

	public void paintHook(Graphics g, int frameId, int hookId, int x, int y,
			boolean isMirror) {
		// An animate unit and a sprite can share one hook; the animate is painted first, so the
		// sprite appears over it.
		if (hookAnimates != null && hookAnimates[hookId] != null) {
			hookAnimates[hookId].paintHook(g, frameId, x, y, isMirror);
		}
		if (hookSprites != null && hookSprites[hookId] != null) {
			hookSprites[hookId].drawSprite(g, x, y, true);
		}
	}

	public void getBox(int frameId, int hookId, int[] box) {
		if (hookAnimates != null && hookAnimates[hookId] != null) {
			hookAnimates[hookId].getBox(frameId, box);
		}
		if (hookSprites != null && hookSprites[hookId] != null) {
			hookSprites[hookId].getAnimateBox(box);
		}
	}

	public void release(IAnimateOwner owner) {
		Enumeration e = equiped.keys();
		Object obj;
		while (e.hasMoreElements()) {
			// Only EquipmentSet entries hold animates obtained through AnimateCache, so only they
			// are released; sprites are simply dropped.
			obj = equiped.get( e.nextElement());
			if (obj instanceof EquipmentSet) {
				AnimateCache.releaseAnimate(owner,
						((EquipmentSet) obj).fileName, false);
			}
		}
		body = null;
		hookAnimates = null;
		hookSprites = null;
		equiped = null;
	}

	/**
	 * Reverse lookup from an EquipmentSet file name to its key; if several keys hold sets with
	 * that file, the first one in Hashtable enumeration order wins.
	 */
	public String getKeyName(String epName){
		Enumeration e = equiped.keys();
		Object obj;
		String key;	
		while (e.hasMoreElements()) {
			key = (String)e.nextElement();
			obj = equiped.get(key);
			if (obj instanceof EquipmentSet) {
				if(epName.equals(((EquipmentSet) obj).fileName))return key;
			}
		}
		return null;
	}
	
	/**
	 * Mirrors the loading loop in equip, clearing the same slots it filled, so body.fileName must
	 * not have changed in between.
	 */
	private void unequip(EquipmentSet equSet) {
		int size = equSet.bodyNames.length;
		String bodyName = body.fileName;
		for (int i = 0; i < size; i++) {
			if (equSet.bodyNames[i].equals(bodyName)) {
				int index = body.findHook(equSet.hookIds[i]);
				
				if(index>=0)hookAnimates[index] = null;
			}
		}
	}

	private void unequip(Sprite sprite) {
		// hookSprites is non-null here, because a Sprite entry is only stored after equip
		// allocated the array.
		int size = hookSprites.length;

		for (int i = 0; i < size; i++) {
			// Compares by identity, so one sprite instance equipped under two names loses both
			// slots when either name is unequipped.
			if (hookSprites[i] == sprite) {
				hookSprites[i] = null;
			}
		}
	}
}
