package com.seltario.ole;

public class OLEException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Toggled by each preview that the guarded preview path renders. */
	public static boolean flag;

	public OLEException(String message) {
		super(message);
	}

	public OLEException(Throwable cause) {
		super(cause);
	}

	public OLEException(String message, Throwable cause) {
		super(message, cause);
	}
}
