/*
 * Distinct checked type in the MobiStarterException family whose constructors forward unchanged to
 * the base; none of them accepts a detail map.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

public class NetWorkNotAvailableException extends MobiStarterException {

	private static final long serialVersionUID = 6071139513883309751L;

	public NetWorkNotAvailableException() {
		super();
	}

	public NetWorkNotAvailableException(String message) {
		super(message);
	}

	public NetWorkNotAvailableException(Throwable cause) {
		super(cause);
	}

	public NetWorkNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}

	public NetWorkNotAvailableException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	/**
	 * Id-only form: getMessage() and getCause() are null, so any text must come from resolving the
	 * id.
	 */
	public NetWorkNotAvailableException(int messageId) {
		super(messageId);
	}

}
