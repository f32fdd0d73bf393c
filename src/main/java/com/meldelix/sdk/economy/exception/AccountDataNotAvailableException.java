/*
 * Unchecked exception with one fixed message, so methods can throw it without declaring it.
 */
package com.meldelix.sdk.economy.exception;

/**
 * Thrown when account data is asked for before startup has finished.
 */
public class AccountDataNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AccountDataNotAvailableException() {
		super("Account data is not available until startup has finished");
	}
}
