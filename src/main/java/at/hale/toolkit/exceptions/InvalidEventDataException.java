package at.hale.toolkit.exceptions;

/**
 * Thrown when a taximeter event fails its checks.
 */
public class InvalidEventDataException extends Exception {

	public InvalidEventDataException(String message) {
		super(message);
	}
}
