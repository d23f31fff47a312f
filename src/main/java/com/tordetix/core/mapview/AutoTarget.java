/*
 * Defines the queries the role uses to pick targets. The subclass decides which sprites count. It
 * also supplies an insertion sort for the flat (distance, index) lists that distance-ordered
 * selection builds.
 */
package com.tordetix.core.mapview;

import com.tordetix.core.sprite.GameSprite;

/**
 * Target selection for the role; the game decides which sprites count (see its subclass).
 */
public abstract class AutoTarget {
	/** The first sprite whose box meets the role's, or null. */
	public abstract GameSprite findConllsionTarget();

	/** The nearest selectable sprite, or null. */
	public abstract GameSprite findNearTarget(boolean autoList);

	/** The selectable sprite after oldTarget in order of distance, or null. */
	public abstract GameSprite findNextTarget(GameSprite oldTarget);

	/** target when it may be selected, else null. */
	public abstract GameSprite checkTarget(GameSprite target);

	/**
	 * Sorts count (distance, index) pairs held flat in pairs by rising distance; pairs of equal
	 * distance keep their order.
	 */
	protected void sort(int[] pairs, int count) {
		for (int i = 1; i < count; i++) {
			int d = pairs[i * 2];
			int idx = pairs[i * 2 + 1];
			int j = i - 1;
			// The strict greater-than stops at equal distances, which keeps their order. Example:
			// {5,0, 3,1, 5,2} sorts to {3,1, 5,0, 5,2}.
			for (; j >= 0 && pairs[j * 2] > d; j--) {
				pairs[j * 2 + 2] = pairs[j * 2];
				pairs[j * 2 + 3] = pairs[j * 2 + 1];
			}
			pairs[j * 2 + 2] = d;
			pairs[j * 2 + 3] = idx;
		}
	}
}
