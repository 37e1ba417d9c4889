/*
 * Distinct checked type in the MobiStarterException family with the standard set of forwarding
 * constructors and no detail map.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

public class OnlyAllowInstallMarketAppException extends MobiStarterException {

	private static final long serialVersionUID = -8992286823484327490L;

	/**
	 * No-argument form: id 0, message and cause null, so catch sites can only tell this case apart
	 * by its type.
	 */
	public OnlyAllowInstallMarketAppException() {
		super();
	}

	public OnlyAllowInstallMarketAppException(String message) {
		super(message);
	}

	public OnlyAllowInstallMarketAppException(Throwable cause) {
		super(cause);
	}

	public OnlyAllowInstallMarketAppException(String message, Throwable cause) {
		super(message, cause);
	}

	public OnlyAllowInstallMarketAppException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public OnlyAllowInstallMarketAppException(int messageId) {
		super(messageId);
	}

}
