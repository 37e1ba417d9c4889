/*
 * Distinct checked type in the MobiStarterException family whose constructors only forward to the
 * base class, so message, cause, resource id and detail map are all stored and read there.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

import java.util.Map;

public class AleradyInstalledException extends MobiStarterException {

	private static final long serialVersionUID = 7647682005302807417L;

	public AleradyInstalledException() {
		super();
	}

	public AleradyInstalledException(String message) {
		super(message);
	}

	public AleradyInstalledException(Throwable cause) {
		super(cause);
	}

	public AleradyInstalledException(String message, Throwable cause) {
		super(message, cause);
	}

	public AleradyInstalledException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public AleradyInstalledException(int messageId) {
		super(messageId);
	}

	/**
	 * Only form here that keeps a cause and a detail map together; the base stores the map
	 * reference as given, so later changes to it show through getDetailMap.
	 */
	public AleradyInstalledException(int messageId, Map<String, String> detailMap, Throwable cause) {
		super(messageId, detailMap, cause);
	}

	public AleradyInstalledException(int messageId, Map<String, String> detailMap) {
		super(messageId, detailMap);
	}

}
