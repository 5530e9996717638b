/*
 * Unchecked exception carrying an integer code alongside message and cause. The code stays 0
 * unless set by the int constructor or setCode. toString falls back to class name and code, e.g.
 * new PassportException(110) gives "com.lormebex.sdk.passport.PassportException: 110".
 */
package com.lormebex.sdk.passport;

public class PassportException extends RuntimeException {

	static final long VERSION = 1;
	public static int DEFAULT_CODE = 100;
	public static int OTHER_CODE = 110;

	private int code;

	public PassportException(int code) {
		this.code = code;
	}

	public PassportException() {
		super();
	}

	public PassportException(String message) {
		super(message);
	}

	/**
	 * message is a String.format pattern filled from args.
	 */
	public PassportException(String message, Object... args) {
		this(String.format(message, args));
	}

	public PassportException(String message, Throwable cause) {
		super(message, cause);
	}

	public PassportException(Throwable cause) {
		super(cause);
	}

	public int getCode() {
		return code;
	}
	
	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return getMessage() != null ? getMessage() : getClass().getName() + ": " + code;
	}

}
