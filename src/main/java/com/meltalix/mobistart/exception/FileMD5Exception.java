/*
 * Distinct checked type in the MobiStarterException family; constructors pass straight through to
 * the base and add no state.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

public class FileMD5Exception extends MobiStarterException {

	private static final long serialVersionUID = -3300456098173564851L;

	public FileMD5Exception() {
		super();
	}

	public FileMD5Exception(String message) {
		super(message);
	}

	public FileMD5Exception(Throwable cause) {
		super(cause);
	}

	public FileMD5Exception(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the id for lookup while Throwable keeps the cause for getCause() and stack traces.
	 */
	public FileMD5Exception(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public FileMD5Exception(int messageId) {
		super(messageId);
	}

}
