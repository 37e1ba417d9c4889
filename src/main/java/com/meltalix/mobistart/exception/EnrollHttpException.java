/*
 * Distinct checked type in the MobiStarterException family with forwarding constructors only and
 * no detail-map form.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

public class EnrollHttpException extends MobiStarterException {

	private static final long serialVersionUID = -2018248089302172051L;

	public EnrollHttpException() {
		super();
	}

	public EnrollHttpException(String message) {
		super(message);
	}

	/**
	 * Cause-only form: the id stays 0 and the message becomes cause.toString(), or null for a null
	 * cause.
	 */
	public EnrollHttpException(Throwable cause) {
		super(cause);
	}

	public EnrollHttpException(String message, Throwable cause) {
		super(message, cause);
	}

	public EnrollHttpException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public EnrollHttpException(int messageId) {
		super(messageId);
	}

}
