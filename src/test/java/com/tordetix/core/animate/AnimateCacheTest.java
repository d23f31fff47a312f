/*
 * Checks AnimateCache's deferred release. A release passed false leaves the resource cached until
 * clearPendingReleaseAnimate runs, and a request made in between keeps it cached.
 */
package com.tordetix.core.animate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordetix.core.image.EquipmentSet;

import org.junit.Test;

public class AnimateCacheTest {
	private IAnimateOwner owner() {
		return new IAnimateOwner() {
			public void animateReady(String name, Object animate) {
			}
		};
	}

	@Test
	public void deferredReleaseHappensAtClearUnlessTakenAgain() {
		AnimateCache.recvEquip("gone.ep", new EquipmentSet());
		AnimateCache.recvEquip("kept.ep", new EquipmentSet());
		// These releases are deferred, so gone.ep is still cached at the next assert.
		AnimateCache.releaseAnimate(owner(), "gone.ep", false);
		AnimateCache.releaseAnimate(owner(), "kept.ep", false);
		assertTrue(AnimateCache.isResourceCached("gone.ep"));
		// Taking kept.ep again before the clear is what spares it. gone.ep has no new request and
		// goes at the clear.
		AnimateCache.requestAnimate(owner(), "kept.ep");
		AnimateCache.clearPendingReleaseAnimate();
		assertFalse(AnimateCache.isResourceCached("gone.ep"));
		assertTrue(AnimateCache.isResourceCached("kept.ep"));
	}
}
