/*
 * Distinct checked type in the MobiStarterException family; all state lives in the base, and these
 * constructors only forward to it.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

public class InstallException extends MobiStarterException {

	private static final long serialVersionUID = 3818453632082531240L;

	/**
	 * No-argument form: message, cause and id are null, null and 0.
	 */
	public InstallException() {
		super();
	}

	public InstallException(String message) {
		super(message);
	}

	public InstallException(Throwable cause) {
		super(cause);
	}

	public InstallException(String message, Throwable cause) {
		super(message, cause);
	}

	public InstallException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public InstallException(int messageId) {
		super(messageId);
	}

}
