package at.hale.toolkit.exceptions;

/**
 * Thrown when the device's current taxi status does not allow the requested command.
 */
public class CommandCurrentlyUnavailableException extends Exception {

	public CommandCurrentlyUnavailableException() {
		super();
	}
}
