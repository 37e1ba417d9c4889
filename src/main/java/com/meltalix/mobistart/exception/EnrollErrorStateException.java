/*
 * Distinct checked type in the MobiStarterException family; every constructor forwards unchanged
 * to the matching base constructor.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

public class EnrollErrorStateException extends MobiStarterException {

	private static final long serialVersionUID = -8084954993222739098L;

	public EnrollErrorStateException() {
		super();
	}

	/**
	 * String forms never assign the id, so getMessageId returns 0 for instances built here.
	 */
	public EnrollErrorStateException(String message) {
		super(message);
	}

	public EnrollErrorStateException(Throwable cause) {
		super(cause);
	}

	public EnrollErrorStateException(String message, Throwable cause) {
		super(message, cause);
	}

	public EnrollErrorStateException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public EnrollErrorStateException(int messageId) {
		super(messageId);
	}

}
