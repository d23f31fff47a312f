/*
 * Gives script code a command channel into its game object and access to that object's shared
 * hashtable and int-array state.
 */
package com.tordetix.core.animate;

import com.tordetix.core.util.XHashtable;

/**
 * What a script reaches on the game object that owns it (GameWorld).
 */
public interface IVMGameProcessor
{
	void sendCommand(int command, Object data);

	XHashtable getHashtableData();

	int[] getVMData();

	void setVMData(int[] vmData);
}
