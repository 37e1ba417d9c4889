/*
 * Distinct checked type in the MobiStarterException family with plain forwarding constructors and
 * no detail-map form, so getDetailMap on instances built here returns null.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

public class CanNotFoundPhoneNumberException extends MobiStarterException {

	private static final long serialVersionUID = 5294637248416439829L;

	public CanNotFoundPhoneNumberException() {
		super();
	}

	public CanNotFoundPhoneNumberException(String message) {
		super(message);
	}

	public CanNotFoundPhoneNumberException(Throwable cause) {
		super(cause);
	}

	public CanNotFoundPhoneNumberException(String message, Throwable cause) {
		super(message, cause);
	}

	public CanNotFoundPhoneNumberException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	/**
	 * The id is recorded with no message text, so getMessage() returns null.
	 */
	public CanNotFoundPhoneNumberException(int messageId) {
		super(messageId);
	}

}
