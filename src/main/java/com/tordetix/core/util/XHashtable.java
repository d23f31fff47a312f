package com.tordetix.core.util;

import java.util.Hashtable;

/**
 * Key/value table for game data (GameWorld.getHashtableData).
 */
public class XHashtable extends Hashtable {
}
