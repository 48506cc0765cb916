package at.hale.toolkit.exceptions;

/**
 * Thrown when a command is given while the device is neither connected nor connecting.
 */
public class NotYetConnectedException extends Exception {

	public NotYetConnectedException() {
		super();
	}
}
