/*
 * Distinct checked type in the MobiStarterException family; besides the usual forms it can carry a
 * detail map through to the base.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

import java.util.Map;

public class NotAllowedAppException extends MobiStarterException {

	private static final long serialVersionUID = 7797923266312402902L;

	public NotAllowedAppException() {
		super();
	}

	public NotAllowedAppException(String message) {
		super(message);
	}

	public NotAllowedAppException(Throwable cause) {
		super(cause);
	}

	public NotAllowedAppException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotAllowedAppException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public NotAllowedAppException(int messageId) {
		super(messageId);
	}

	/**
	 * Id plus detail map without a cause; no constructor here takes a map and a cause together, so
	 * one of them must be dropped or attached later.
	 */
	public NotAllowedAppException(int messageId, Map<String, String> detailMap) {
		super(messageId, detailMap);
	}

}
