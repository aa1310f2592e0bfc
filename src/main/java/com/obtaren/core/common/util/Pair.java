/*
 * Holds two public, mutable values that are compared by value.
 */
package com.obtaren.core.common.util;

import java.util.Objects;

/**
 * Two values. Equal pairs have equal values, so a pair can be a map key.
 */
public class Pair<L, R> {

	/**
	 * Both fields are public and mutable. Changing a field of a pair already used as a hash key
	 * changes its hash, and the map no longer finds it.
	 */
	public L left;
	public R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean equals(Object o) {
		// Pairs with equal contents are equal whatever their type arguments, since generic types
		// are erased.
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(left, other.left) && Objects.equals(right, other.right);
	}

	@Override
	public int hashCode() {
		return Objects.hash(left, right);
	}
}
