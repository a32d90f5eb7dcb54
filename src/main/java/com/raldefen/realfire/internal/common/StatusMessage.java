/*
 * Message with a type, an optional title and text. The one-argument constructor and createError
 * build errors titled Error, createInfo builds untitled info messages, and isError tests the type.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.MessageType;

public class StatusMessage {

	private MessageType type = MessageType.info;
	private String title;
	private String message;

	public StatusMessage(String errorMessage) {
		this(MessageType.error, "Error", errorMessage);
	}

	public StatusMessage(MessageType type, String title, String message) {
		this.type = type;
		this.title = title;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public static StatusMessage createError(String string) {
		return new StatusMessage(string);
	}
	
	public static StatusMessage createInfo(String message) {
		return new StatusMessage(MessageType.info, null, message);
	}

	public boolean isError() {
		if(type == MessageType.error)
			return true;
		return false;
	}
	

}
