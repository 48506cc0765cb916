package at.hale.toolkit.exceptions;

/**
 * Thrown when a trip record fails its checks.
 */
public class InvalidTripDataException extends Exception {

	public InvalidTripDataException(String message) {
		super(message);
	}
}
