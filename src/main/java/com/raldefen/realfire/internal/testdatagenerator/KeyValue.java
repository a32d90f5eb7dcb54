/*
 * Package-private pair of two strings, both set only by the constructor.
 */
package com.raldefen.realfire.internal.testdatagenerator;

class KeyValue {
	private String key;
	private String value;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
