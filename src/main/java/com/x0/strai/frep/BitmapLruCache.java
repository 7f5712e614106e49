package com.x0.strai.frep;

import android.util.LruCache;

/**
 * Size-bounded cache of decoded images and payloads. Subclasses give the size of one entry by
 * overriding bitmapSize (or sizeOf itself); without it each entry counts 1.
 */
public class BitmapLruCache<K, V> extends LruCache<K, V> {
	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	protected int bitmapSize(K key, V value) {
		return 1;
	}

	@Override
	protected int sizeOf(K key, V value) {
		return bitmapSize(key, value);
	}
}
