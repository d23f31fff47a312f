/*
 * Lets an owner react when a ONCE or HOLD play ends; an ALWAYS play wraps in cycle and never
 * reports.
 */
package com.tordetix.core.animate;

/**
 * Told once when a play started by AnimatePlayer.setAnimate with this callback ends.
 */
public interface IAnimateCallback
{
	void animatePlayEnd(AnimatePlayer player, int callBackIndex, Object data);
}
