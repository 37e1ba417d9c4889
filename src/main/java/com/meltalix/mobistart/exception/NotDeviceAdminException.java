/*
 * Distinct checked type in the MobiStarterException family whose constructors forward unchanged to
 * the base; two of them also pass a String-to-String detail map along with the id.
 */
package com.meltalix.mobistart.exception;

import com.meltalix.mobistart.exception.base.MobiStarterException;

import java.util.Map;

/**
 * DeviceAdmin以外のアプリから初期登録(Enroll)を行った際に通知されるException
 * 
 */
public class NotDeviceAdminException extends MobiStarterException {

	private static final long serialVersionUID = 5746225820541411589L;

	public NotDeviceAdminException() {
		super();
	}

	public NotDeviceAdminException(String message) {
		super(message);
	}

	public NotDeviceAdminException(Throwable cause) {
		super(cause);
	}

	public NotDeviceAdminException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotDeviceAdminException(int messageId, Throwable cause) {
		super(messageId, cause);
	}

	public NotDeviceAdminException(int messageId) {
		super(messageId);
	}

	/**
	 * The map reference is stored as given, not copied, and Throwable derives getMessage() from
	 * the cause.
	 */
	public NotDeviceAdminException(int messageId, Map<String, String> detailMap, Throwable cause) {
		super(messageId, detailMap, cause);
	}

	/**
	 * Map form without a cause: getCause() and getMessage() stay null.
	 */
	public NotDeviceAdminException(int messageId, Map<String, String> detailMap) {
		super(messageId, detailMap);
	}
}
