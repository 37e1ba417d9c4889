/*
 * Distinct checked type in the MobiStarterException family whose constructors only forward to the
 * base, including one that carries a detail map.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

import java.util.Map;

public class NotEnoughSDCardSpaceException extends MobiStarterException {

	/**
	 * Fixed at 1L; serialized instances stay compatible only while this value is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public NotEnoughSDCardSpaceException() {
		super();
	}

	public NotEnoughSDCardSpaceException(String message) {
		super(message);
	}

	public NotEnoughSDCardSpaceException(Throwable cause) {
		super(cause);
	}

	public NotEnoughSDCardSpaceException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotEnoughSDCardSpaceException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public NotEnoughSDCardSpaceException(int messageId) {
		super(messageId);
	}

	/**
	 * A null map is accepted and simply stored, giving the same getDetailMap result as the forms
	 * without a map.
	 */
	public NotEnoughSDCardSpaceException(int messageId, Map<String, String> detailMap) {
		super(messageId, detailMap);
	}

}
