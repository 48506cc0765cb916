package at.hale.toolkit;

/**
 * The toolkit's log: printf-style messages under one tag. Levels are android.util.Log's
 * priorities (2 verbose, 3 debug, 4 info, 5 warn, 6 error); messages below the level set from
 * Settings are dropped.
 */
public class Log {

	private static final String TAG = "HaleToolkit";

	private static int sLogLevel = android.util.Log.DEBUG;

	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	public static int getLogLevel() {
		return sLogLevel;
	}

	public static void v(String format, Object... args) {
		log(android.util.Log.VERBOSE, format, args);
	}

	public static void d(String format, Object... args) {
		log(android.util.Log.DEBUG, format, args);
	}

	public static void i(String format, Object... args) {
		log(android.util.Log.INFO, format, args);
	}

	public static void w(String format, Object... args) {
		log(android.util.Log.WARN, format, args);
	}

	public static void e(String format, Object... args) {
		log(android.util.Log.ERROR, format, args);
	}

	public static void w(Throwable throwable) {
		if (sLogLevel <= android.util.Log.WARN) {
			android.util.Log.w(TAG, throwable);
		}
	}

	private static void log(int priority, String format, Object... args) {
		if (priority >= sLogLevel) {
			// A message built at run time may hold a '%' and is passed as it is.
			android.util.Log.println(priority, TAG, args.length > 0 ? String.format(format, args) : format);
		}
	}
}
