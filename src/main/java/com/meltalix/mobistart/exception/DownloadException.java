/*
 * Distinct checked type in the MobiStarterException family, so callers can catch this case on its
 * own; constructors only pass their arguments to the base.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

public class DownloadException extends MobiStarterException {

	private static final long serialVersionUID = -3300456098173564851L;

	public DownloadException() {
		super();
	}

	public DownloadException(String message) {
		super(message);
	}

	public DownloadException(Throwable cause) {
		super(cause);
	}

	public DownloadException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Throwable sets getMessage() to cause.toString() for a non-null cause, while the id stays
	 * available for resource lookup.
	 */
	public DownloadException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public DownloadException(int messageId) {
		super(messageId);
	}

}
