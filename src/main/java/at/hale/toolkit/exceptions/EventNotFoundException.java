package at.hale.toolkit.exceptions;

/**
 * Thrown when the data holds no taximeter event.
 */
public class EventNotFoundException extends Exception {

	public EventNotFoundException(String message) {
		super(message);
	}
}
