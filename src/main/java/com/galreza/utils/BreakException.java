package com.galreza.utils;

/**
 * Thrown to leave a stream's forEach early.
 */
public class BreakException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BreakException(String message) {
		super(message);
	}
}
