/*
 * Common base for these failure types, extending Throwable directly so it is checked and escapes
 * catch (Exception) blocks. Besides message and cause it holds an int resource id and an optional
 * String-to-String detail map, set only by the matching constructors and read through the two
 * getters.
 */
package com.meltalix.mobistart.exception.base;

import java.util.Map;

public class MobiStarterException extends Throwable {

	private static final long serialVersionUID = 760215000811233051L;

	/**
	 * 失敗したメッセージのID R.string参照と同意
	 */
	private int messageId;

	/**
	 * 失敗したメッセージの詳細
	 */
	private Map<String, String> detailMap = null;

	public MobiStarterException() {
		super();
	}

	/**
	 * 例外にメッセージIDをセット
	 * 
	 * @param messageId R.string参照と同意
	 */
	public MobiStarterException(int messageId) {
		super();
		this.messageId = messageId;
	}

	/**
	 * スローされたThrowableから自身が知っている例外を発生させる。<br>
	 * スローされたThrowableオブジェクト情報はこのオブジェクトが処理しきれなかったので親に一任する。
	 * 
	 * @param messageId messageId R.string参照と同意
	 * @param cause Throwable
	 */
	public MobiStarterException(int messageId, Throwable cause) {
		super(cause);
		this.messageId = messageId;
	}

	public MobiStarterException(String message) {
		super(message);
	}

	public MobiStarterException(String message, Throwable cause) {
		super(message, cause);
	}

	public MobiStarterException(Throwable cause) {
		super(cause);
	}

	/**
	 * 例外にメッセージIDを詳細情報をセット
	 * 
	 * @param messageId R.string参照と同意
	 */
	public MobiStarterException(int messageId, Map<String, String> detailMap, Throwable cause) {
		super(cause);
		this.messageId = messageId;
		this.detailMap = detailMap;
	}

	/**
	 * 例外にメッセージIDを詳細情報をセット
	 * 
	 * @param messageId R.string参照と同意
	 */
	public MobiStarterException(int messageId, Map<String, String> detailMap) {
		super();
		this.messageId = messageId;
		this.detailMap = detailMap;
	}

	/**
	 * Returns 0 for the String, Throwable and no-argument forms, since they never assign the
	 * field.
	 */
	public int getMessageId() {
		return messageId;
	}

	/**
	 * Returns the stored reference itself, not a copy, or null when no map constructor was used.
	 */
	public Map<String, String> getDetailMap() {
		return detailMap;
	}
}
