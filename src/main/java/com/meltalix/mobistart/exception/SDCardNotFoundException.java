/*
 * Distinct checked type in the MobiStarterException family; constructors forward unchanged to the
 * base.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

public class SDCardNotFoundException extends MobiStarterException {

	private static final long serialVersionUID = 1L;

	public SDCardNotFoundException() {
		super();
	}

	/**
	 * Passing a bare null literal to a one-argument constructor does not compile, because the
	 * String and Throwable forms are equally specific.
	 */
	public SDCardNotFoundException(Throwable cause) {
		super(cause);
	}

	public SDCardNotFoundException(String message) {
		super(message);
	}

	public SDCardNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public SDCardNotFoundException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public SDCardNotFoundException(int messageId) {
		super(messageId);
	}

}
