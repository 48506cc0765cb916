package at.hale.toolkit.exceptions;

/**
 * Thrown when the data holds no trip record.
 */
public class TripNotFoundException extends Exception {

	public TripNotFoundException(String message) {
		super(message);
	}

	public TripNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
