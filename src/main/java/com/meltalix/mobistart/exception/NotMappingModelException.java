/*
 * Distinct checked type in the MobiStarterException family; constructors forward unchanged, and no
 * detail-map form is offered.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

public class NotMappingModelException extends MobiStarterException {

	private static final long serialVersionUID = 3177036229257555030L;

	public NotMappingModelException() {
		super();
	}

	public NotMappingModelException(String message) {
		super(message);
	}

	public NotMappingModelException(Throwable cause) {
		super(cause);
	}

	public NotMappingModelException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Both the id and the cause are kept; getMessage() comes from cause.toString() when the cause
	 * is non-null.
	 */
	public NotMappingModelException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public NotMappingModelException(int messageId) {
		super(messageId);
	}

}
