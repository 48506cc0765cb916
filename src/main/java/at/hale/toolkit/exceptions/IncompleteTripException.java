package at.hale.toolkit.exceptions;

/**
 * Thrown when a trip record has not fully arrived yet.
 */
public class IncompleteTripException extends Exception {

	public IncompleteTripException(String message) {
		super(message);
	}
}
