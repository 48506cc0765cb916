package at.hale.toolkit.exceptions;

/**
 * Thrown when the device answers a command other than expected.
 */
public class UnexpectedResponseException extends Exception {

	public UnexpectedResponseException(String message) {
		super(message);
	}
}
