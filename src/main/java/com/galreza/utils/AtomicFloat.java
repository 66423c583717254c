/*
 * Stores a float as its int bits in an AtomicInteger, so additions can use compare-and-set.
 */
package com.galreza.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A float that can be added to atomically, kept as its int bits.
 */
public class AtomicFloat extends Number {

	private static final long serialVersionUID = 1L;

	private final AtomicInteger bits;

	public AtomicFloat(float initialValue) {
		bits = new AtomicInteger(Float.floatToIntBits(initialValue));
	}

	/**
	 * Retries until no other thread has changed the bits between the read and the set, then
	 * returns the old value: starting at 1.5, getAndAdd(2) stores 3.5 and returns 1.5.
	 */
	public float getAndAdd(float delta) {
		int current;
		do {
			current = bits.get();
		} while (!bits.compareAndSet(current, Float.floatToIntBits(Float.intBitsToFloat(current) + delta)));
		return Float.intBitsToFloat(current);
	}

	@Override
	public float floatValue() {
		return Float.intBitsToFloat(bits.get());
	}

	@Override
	public int intValue() {
		return (int) floatValue();
	}

	@Override
	public long longValue() {
		return (long) floatValue();
	}

	@Override
	public double doubleValue() {
		return floatValue();
	}
}
