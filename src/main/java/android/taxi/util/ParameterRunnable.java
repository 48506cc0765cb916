/*
 * Runnable whose run does nothing, holding a parameter array for subclasses.
 */
package android.taxi.util;

/*
 * ParameterRunnable Klasse
 */

public class ParameterRunnable implements Runnable {
	protected Object [] mParams;
	
	protected ParameterRunnable(Object [] params) {
		mParams = params;
	}
	
	@Override
	public void run() {
		
	}

}
