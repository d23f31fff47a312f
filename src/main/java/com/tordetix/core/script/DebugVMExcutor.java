/*
 * Reports the script heap's live object count for the debug overlay.
 */
package com.tordetix.core.script;

/**
 * What the debug overlay shows about the script heap.
 */
public class DebugVMExcutor
{
	/**
	 * Objects now held in the script heap, temporary and permanent.
	 */
	public static int getDynamicHeapSize()
	{
		return VM.heapCount;
	}
}
