/*
 * Counter that gives each caller a distinct key and never returns zero.
 */
package com.tordetix.core.util;

/**
 * Hands out unique, increasing int keys (1, 2, 3, ...) per instance; used as VM keys and handles.
 */
public class KeyMaker {
	private int key;

	public KeyMaker() {
		key = 0;
	}

	/**
	 * Synchronized, so concurrent callers never receive the same key.
	 */
	public synchronized int nextKey() {
		return ++key;
	}
}
