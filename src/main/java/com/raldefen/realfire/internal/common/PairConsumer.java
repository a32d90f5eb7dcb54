package com.raldefen.realfire.internal.common;

/**
 * 
 * Consumer that accept two parameters
 *
 */
@FunctionalInterface
public interface PairConsumer<P1, P2> {

	void accept(P1 value1, P2 value2);

}
