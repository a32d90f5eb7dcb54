/*
 * A mutable pair with chaining setters whose equality and hash come from both current values.
 */
package com.raldefen.common.core.model;

import java.util.Objects;

/**
 * Two values kept together.
 */
public class Pair<L, R> {

	private L left;
	private R right;

	public Pair() {
	}

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public L getLeft() {
		return left;
	}

	public Pair<L, R> setLeft(L left) {
		this.left = left;
		return this;
	}

	public R getRight() {
		return right;
	}

	public Pair<L, R> setRight(R right) {
		this.right = right;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		// Equality compares values only, not type parameters; since both sides can be changed, a
		// pair changed after going into a hash set or map key is no longer found there.
		return Objects.equals(left, other.left) && Objects.equals(right, other.right);
	}

	@Override
	public int hashCode() {
		return Objects.hash(left, right);
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
