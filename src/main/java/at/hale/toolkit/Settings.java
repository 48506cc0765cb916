package at.hale.toolkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Settings {

	/**
	 * The file is looked up as a class-path resource and is never written. set() changes only the
	 * values in memory.
	 */
	protected static final String FILENAME = "assets/hale-toolkit.properties";

	/**
	 * <p>
	 * Maximum number of command retries.
	 * </p>
	 * <p>
	 * Default: <code>3</code>
	 * </p>
	 */
	public static final String MAX_RETRIES = "max_retries";

	/**
	 * <p>
	 * Number of connection retries after which an insecure Bluetooth
	 * connection is tried.
	 * </p>
	 * <p>
	 * Default: <code>666</code>
	 * </p>
	 */
	public static final String TRY_INSECURE_CONNECTION_AFTER_X_RETRIES = "try_insecure_connection_after_x_retries";

	/**
	 * <p>
	 * Amount of time in ms to wait before retrying a command.
	 * </p>
	 * <p>
	 * Default: <code>500</code>
	 * </p>
	 */
	public static final String RETRY_WAIT = "retry_wait";

	/**
	 * <p>
	 * Amount of time in ms spent waiting for new data when reading from the
	 * stream.
	 * </p>
	 * <p>
	 * Default: <code>450</code>
	 * </p>
	 */
	public static final String READ_DATA_TIMEOUT = "read_data_timeout";

	/**
	 * <p>
	 * Amount of time in ms to wait for one command to complete.
	 * </p>
	 * <p>
	 * Default: <code>1000</code>
	 * </p>
	 */
	public static final String READ_COMMAND_TIMEOUT = "read_command_timeout";

	/**
	 * <p>
	 * Amount of time in ms to wait before fetching the taxi status again.
	 * </p>
	 * <p>
	 * Default: <code>2000</code>
	 * </p>
	 */
	public static final String POLLING_INTERVAL = "polling_interval";

	/**
	 * <p>
	 * Amount of time in ms to wait before reconnecting a Bluetooth connection
	 * that has been lost.
	 * </p>
	 * <p>
	 * Default: <code>1000</code>
	 * </p>
	 */
	public static final String WATCH_INTERVAL = "watch_interval";

	/**
	 * <p>
	 * Timeout in ms for the <code>STOPPED</code> taxi status.
	 * </p>
	 * <p>
	 * Default: <code>240000</code>
	 * </p>
	 */
	public static final String STOPPED_TIMEOUT = "stopped_timeout";

	/**
	 * <p>
	 * Whether the taximeter reads the trip when in <code>FOR_HIRE</code>
	 * status.
	 * </p>
	 * <p>
	 * Default: <code>true</code>
	 * </p>
	 */
	public static final String TAXIMETER_READ_TRIP_IN_FOR_HIRE = "taximeter_read_trip_in_for_hire";

	/**
	 * <p>
	 * Whether incomplete trips are reported by the taximeter.
	 * </p>
	 * <p>
	 * Default: <code>false</code>
	 * </p>
	 */
	public static final String TAXIMETER_EPS_INCOMPLETE_TRIPS = "taximeter_eps_incomplete_trips";

	/**
	 * <p>
	 * Amount of time in ms to wait for an XON character from the printer.
	 * </p>
	 * <p>
	 * Default: <code>20000</code>
	 * </p>
	 */
	public static final String PRINTER_XON_TIMEOUT = "printer_xon_timeout";

	/**
	 * <p>
	 * Amount to use as resolution when interpreting trip price field.
	 * </p>
	 * <p>
	 * Default: <code>0.01</code>
	 * </p>
	 */
	public static final String TRIP_CURRENCY_RESOLUTION = "trip_currency_resolution";

	/**
	 * <p>
	 * If set to <code>true</code> received trips are sanitized automatically.
	 * </p>
	 * <p>
	 * Default: <code>false</code>
	 * </p>
	 */
	public static final String TRIP_AUTO_SANITIZE = "trip_auto_sanitize";

	/**
	 * <p>
	 * Log level used for this library.
	 * </p>
	 * <p>
	 * Default: <code>3</code>
	 * </p>
	 */
	public static final String LOG_LEVEL = "log_level";

	private static final String DEFAULT_MAX_RETRIES = "3";

	protected static final Map<String, Object> DEFAULTS = new HashMap<String, Object>() {
		private static final long serialVersionUID = 8100929552854219222L;
		{
			put(MAX_RETRIES, Integer.valueOf(DEFAULT_MAX_RETRIES));
			put(TRY_INSECURE_CONNECTION_AFTER_X_RETRIES, 666);
			put(RETRY_WAIT, 500);
			put(POLLING_INTERVAL, 2000);
			put(READ_COMMAND_TIMEOUT, 1000);
			put(READ_DATA_TIMEOUT, 450);
			put(WATCH_INTERVAL, 1000);
			put(STOPPED_TIMEOUT, 240000);
			put(TAXIMETER_READ_TRIP_IN_FOR_HIRE, true);
			put(TAXIMETER_EPS_INCOMPLETE_TRIPS, false);
			put(PRINTER_XON_TIMEOUT, 20000);
			put(TRIP_CURRENCY_RESOLUTION, 0.01);
			put(TRIP_AUTO_SANITIZE, false);
			put(LOG_LEVEL, Integer.valueOf(DEFAULT_MAX_RETRIES));
		}
	};

	private static Settings sInstance;

	private final Properties mProp = new Properties();

	/**
	 * The class loader is tried first, then the system loader. The first one that yields a
	 * non-empty file wins. A failed load is ignored and may leave keys partly loaded.
	 */
	private Settings() {
		ClassLoader[] loaders = new ClassLoader[] { Settings.class.getClassLoader(), ClassLoader.getSystemClassLoader() };
		for (ClassLoader loader : loaders) {
			InputStream in = loader.getResourceAsStream(FILENAME);
			if (in != null) {
				try {
					mProp.load(in);
				} catch (IOException e) {
				}
				try {
					in.close();
				} catch (IOException e) {
				}
				if (!mProp.isEmpty()) {
					break;
				}
			}
		}
		// Defaults fill only keys the file did not set, so file values take precedence.
		setDefaults();
	}

	/**
	 * Every value is held as a string and parsed on each read. A key absent from the file and from
	 * DEFAULTS makes the numeric getters throw NumberFormatException.
	 */
	public static String getString(String key) {
		return getInstance().mProp.getProperty(key);
	}

	public static double getDouble(String key) {
		String value = getString(key);
		return Double.valueOf(value);
	}

	public static int getInt(String key) {
		String value = getString(key);
		return Integer.valueOf(value);
	}

	public static long getLong(String key) {
		String value = getString(key);
		return Long.valueOf(value);
	}

	/**
	 * Only "true", in any letter case, gives true. A missing key gives false.
	 */
	public static boolean getBoolean(String key) {
		String value = getString(key);
		return Boolean.valueOf(value);
	}

	/**
	 * The value is stored as String.valueOf(value), so null becomes "null", and later numeric
	 * reads of it throw.
	 */
	public static void set(String key, Object value) {
		getInstance().mProp.setProperty(key, String.valueOf(value));
	}

	/**
	 * The instance is created lazily on first access, and the file is read at that point.
	 */
	private static Settings getInstance() {
		if (sInstance == null) {
			sInstance = new Settings();
		}
		return sInstance;
	}

	protected void setDefaults() {
		for (String key : DEFAULTS.keySet()) {
			if (!mProp.containsKey(key)) {
				mProp.setProperty(key, String.valueOf(DEFAULTS.get(key)));
			}
		}
	}

}
