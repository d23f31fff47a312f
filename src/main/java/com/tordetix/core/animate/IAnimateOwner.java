/*
 * Callback for an owner that waits until a requested animate resource is available.
 */
package com.tordetix.core.animate;

/**
 * Told through AnimateCache when a requested resource is ready.
 */
public interface IAnimateOwner
{
	void animateReady(String animateName, Object animate);
}
