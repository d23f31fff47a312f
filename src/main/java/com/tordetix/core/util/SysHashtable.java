/*
 * XHashtable subclass that adds nothing but its own type.
 */
package com.tordetix.core.util;

/**
 * The world's own data table (GameWorld.gameData).
 */
public class SysHashtable extends XHashtable {
	public SysHashtable() {
		super();
	}
}
