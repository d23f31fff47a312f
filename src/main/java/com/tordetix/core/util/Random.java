/*
 * java.util.Random with a required seed, so sequences can be repeated.
 */
package com.tordetix.core.util;

/**
 * Seeded random numbers; nextInt(n) gives 0..n-1.
 */
public class Random extends java.util.Random {
	public Random(long seed) {
		super(seed);
	}
}
