package net.treetechnologies.common.exception;

/**
 * The maker's checked base exception of the application; the module's own exceptions extend it.
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
