/*
 * Untyped Consumer whose accept casts to StatusMessage and calls onMessage, an empty method meant
 * to be overridden.
 */
package com.raldefen.realfire.internal.common;

import java.util.function.Consumer;

public class MessageConsumer implements Consumer {

	public void onMessage(StatusMessage message) {

	}
	
	@Override
	public void accept(Object o) {
		onMessage((StatusMessage) o);
	}

	
}
