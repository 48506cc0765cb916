/*
 * Models one taxi trip, decoded either from a 22-character taximeter record found by a
 * two-character header or built from given values, and keeps its counters as integer units that
 * the getters scale by fixed resolutions. Decoding checks an XOR sum and value ranges, then
 * unpacks the times, the base-256 counters and a flag character. The meter's trip number, odometer
 * and revenue wrap around, so sanitize compares them with the last sanitized trip kept in private
 * SharedPreferences, lifts them past each wrap, and then stores the new values. exportState and
 * importState carry that stored state as a string tagged with an MD5 hash.
 */
package at.hale.toolkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import at.hale.toolkit.exceptions.IncompleteTripException;
import at.hale.toolkit.exceptions.InvalidTripDataException;
import at.hale.toolkit.exceptions.TripNotFoundException;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Trip holds information about a taxi trip
 */
public class Trip implements Serializable, Comparable<Trip>, Parcelable {
	private static final long serialVersionUID = 3676080416926640011L;

	/**
	 * Length of one trip record, counted from the first header character; the decoding constructor
	 * needs this many characters from the header start onward.
	 */
	static final int TRIP_DATA_LENGTH = 22;

	/**
	 * Two control characters with codes 4 and 11 that mark the start of a record; checkValidity
	 * checks the same two values at positions 0 and 1.
	 */
	static final String TRIP_HEADER = new String(new char[] {4, 11});

	/**
	 * Wrap values added in sanitize: odometer and revenue wrap at 1000000, trip numbers at 256.
	 * FARE_LIMIT is 65536, the weight of the highest of three base-256 characters when the
	 * constructor decodes a counter.
	 */
	public static final int ODOMETER_LIMIT = 1000000;
	public static final int REVENUE_LIMIT = 1000000;
	public static final int NUMBER_LIMIT = 256;
	public static final int FARE_LIMIT = 256 * 256;

	/**
	 * Odometer and currency counters are stored as integers in these units; getters multiply by
	 * them and the double constructor divides and rounds. The currency unit is read from Settings
	 * once, when the class loads.
	 */
	private static final double TRIP_DISTANCE_RESOLUTION = 0.1;
	private static final double TRIP_CURRENCY_RESOLUTION = Settings.getDouble("trip_currency_resolution");

	/**
	 * Preference file and keys that hold the number, end odometer and total revenue of the last
	 * sanitized trip.
	 */
	private static final String STATE_STORE = "at.hale.toolkit.state";
	private static final String LAST_TRIP_NO = "last_trip_no";
	private static final String LAST_ODOMETER = "last_odometer";
	private static final String LAST_TOTAL_REVENUE = "last_total_revenue";

	/**
	 * Helper method to delete state information
	 *
	 * @param context
	 *            The application's context
	 */
	public static void resetState(final Context context) {
		// Clears every key, so the next sanitize reads 0 for all three values and applies no wrap
		// correction until a trip is stored again.
		context.getSharedPreferences(STATE_STORE, Context.MODE_PRIVATE).edit().clear().apply();
	}

	/**
	 * Helper method to export the state
	 *
	 * @param context
	 *            The application's context
	 * @return A string describing the state, in format "md5sum#number|odometer|totalRevenue"
	 */
	public static String exportState(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(STATE_STORE, Context.MODE_PRIVATE);
		// Missing keys default to 0, so a fresh install exports the data 0|0|0 behind its hash.
		final String data = String.format(Locale.US, "%d|%d|%d",
				prefs.getInt(LAST_TRIP_NO, 0),
				prefs.getLong(LAST_ODOMETER, 0),
				prefs.getLong(LAST_TOTAL_REVENUE, 0));
		String md5 = "";
		try {
			final MessageDigest md5md = MessageDigest.getInstance("MD5");
			md5md.update(data.getBytes());
			// Signum 1 makes BigInteger treat the digest as positive, and %032X pads it to 32
			// uppercase hex digits, the same form that importState rebuilds and compares.
			md5 = String.format("%032X", new BigInteger(1, md5md.digest()));
		} catch(final NoSuchAlgorithmException nsae) {}

		return new StringBuilder(md5).append("#").append(data).toString();
	}

	/**
	 * Helper method to import the state, fetched from user input
	 *
	 * @see #exportState(Context)
	 *
	 * @param context
	 *            The application's context
	 * @param state
	 *            A string describing the state, in format "md5sum#number|odometer|totalRevenue"
	 */
	public static void importState(final Context context, final String state) throws IllegalArgumentException {
		// A string with no '#' or with more than one gives a part count other than 2 and is
		// rejected.
		final String[] md5state = state.split("#");
		final IllegalArgumentException iae = new IllegalArgumentException("This is not a valid trip state fetched from Trip#exportState!");
		if(md5state.length != 2)
			throw iae;

		try {
			final MessageDigest md5md = MessageDigest.getInstance("MD5");
			md5md.update(md5state[1].getBytes());
			final String md5 = String.format("%032X", new BigInteger(1, md5md.digest()));
			// The hash is compared as text, so a lowercase hash of the same data is rejected.
			if(!md5state[0].equals(md5))
				throw iae;
		} catch(final NoSuchAlgorithmException nsae) {}

		// The pipe is escaped because split takes a regular expression.
		final String[] values = md5state[1].split("\\|");
		if(values.length != 3)
			throw iae;

		int number;
		long odometer;
		long totalRevenue;
		try {
			number = Integer.parseInt(values[0]);
			odometer = Long.parseLong(values[1]);
			totalRevenue = Long.parseLong(values[2]);
		} catch(final NumberFormatException nfe) {
			// Keeps the common message and attaches the parse error as the cause.
			throw new IllegalArgumentException(iae.getMessage(), nfe);
		}

		// Overwrites all three stored values together; nothing compares them with trips already
		// stored.
		context.getSharedPreferences(STATE_STORE, Context.MODE_PRIVATE).edit()
				.putInt(LAST_TRIP_NO, number)
				.putLong(LAST_ODOMETER, odometer)
				.putLong(LAST_TOTAL_REVENUE, totalRevenue)
				.apply();
	}

	/**
	 * Creates a new trip from data, if data stream contains a trip notification
	 *
	 * @param data
	 *            Data from which the trip should be reconstructed
	 * @throws TripNotFoundException
	 *             When data does not contain a trip notification at all
	 * @throws IncompleteTripException
	 *             When data too short to represent a full trip notification
	 * @throws InvalidTripDataException
	 *             When data trip notification does not match expected structure
	 */
	public Trip(final String data) throws TripNotFoundException, IncompleteTripException, InvalidTripDataException {
		// Only the first header occurrence is used; data before it, and data after its 22
		// characters, is ignored.
		final int start = data.indexOf(TRIP_HEADER);

		if(start < 0)
			throw new TripNotFoundException("Could not find magic trip data header in data stream.");

		// Example: a header at index 10 in a 25-character string leaves 15 characters, fewer than
		// 22, so this throws and reports 15.
		if((start + TRIP_DATA_LENGTH) > data.length())
			throw new IncompleteTripException(String.format("Trip data expected to be of length %d, but was only %d!", TRIP_DATA_LENGTH, data.length() - start));

		mRaw = data.substring(start, start + TRIP_DATA_LENGTH);
		// Validation runs before any decoded field is set, so a record that fails never produces a
		// trip.
		checkValidity(mRaw);

		// Each char of the record is used as a byte value; position 2 is the meter's own trip
		// number, which sanitize may raise later.
		mNumber = mRaw.charAt(2);

		final GregorianCalendar now = new GregorianCalendar();
		// The record carries only the hour (positions 3 and 8) and the minute (positions 4 and 9),
		// so both times get today's date, and sanitizeStartEnd moves them back where needed.
		mTimeStart = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), mRaw.charAt(3), mRaw.charAt(4));
		mTimeEnd = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), mRaw.charAt(8), mRaw.charAt(9));
		// Adding 30 minutes to a copy of now lets an end time slightly ahead of the phone's clock
		// stay on today instead of moving to yesterday.
		final Calendar now1 = (Calendar)now.clone();
		now1.add(Calendar.MINUTE, 30);
		sanitizeStartEnd(mTimeStart, mTimeEnd, now1);
		// Checked after sanitizing, so this fires only for ends within 30 minutes after now.
		if(now.before(mTimeEnd)) {
			Log.i("ATTENTION: Taximeter clock seems to differ from phone's clock - trip ended in the future, from perspective of phone!");
		}

		// Counters are big-endian base 256: characters 1, 2 and 3 give 1*65536 + 2*256 + 3 = 66051
		// units, which getOdometerStart turns into 6605.1.
		mOdometerStart = mRaw.charAt(5) * FARE_LIMIT + mRaw.charAt(6) * NUMBER_LIMIT + mRaw.charAt(7);
		mOdometerEnd = mRaw.charAt(10) * FARE_LIMIT + mRaw.charAt(11) * NUMBER_LIMIT + mRaw.charAt(12);
		mTotalRevenue = mRaw.charAt(13) * FARE_LIMIT + mRaw.charAt(14) * NUMBER_LIMIT + mRaw.charAt(15);
		// Extras and fare use only two characters, so they stay below FARE_LIMIT (65536 units).
		mExtras = mRaw.charAt(16) * NUMBER_LIMIT + mRaw.charAt(17);
		mFare = mRaw.charAt(18) * NUMBER_LIMIT + mRaw.charAt(19);

		// Character 20 holds one flag per bit: 0x80 euro, 0x40 fixed price, 0x20 on credit, 0x10
		// seat sensor; lower bits are not read. mSanitized stays false in this constructor, so
		// decoded trips still need sanitize.
		mInEuro = (mRaw.charAt(20) & 0x80) > 0;
		mFixedPrice = (mRaw.charAt(20) & 0x40) > 0;
		mOnCredit = (mRaw.charAt(20) & 0x20) > 0;
		mSeatSensor = (mRaw.charAt(20) & 0x10) > 0;
	}

	/**
	 * Creates a new trip from data
	 *
	 * @param sanitized
	 *            If trip data is already sanitized. If not, you need to call sanitize(Context) later!
	 */
	public Trip(final String raw, final int number, final Calendar timeStart, final Calendar timeEnd, final long odometerStart, final long odometerEnd, final long totalRevenue, final long fare, final long extras, final boolean inEuro, final boolean fixedPrice, final boolean onCredit, final boolean seatSensor, final boolean sanitized) {
		// Values are taken as raw units. Only the two times are null-checked, and raw may be null.
		mRaw = raw;
		mNumber = number;
		if(timeStart != null)
			mTimeStart = timeStart;
		else
			throw new NullPointerException("timeStart shall not be null!");
		if(timeEnd != null)
			mTimeEnd = timeEnd;
		else
			throw new NullPointerException("timeEnd shall not be null!");
		mOdometerStart = odometerStart;
		mOdometerEnd = odometerEnd;
		mTotalRevenue = totalRevenue;
		mFare = fare;
		mExtras = extras;
		mInEuro = inEuro;
		mFixedPrice = fixedPrice;
		mOnCredit = onCredit;
		mSeatSensor = seatSensor;
		// A trip marked sanitized is never changed by sanitize and never written to the stored
		// state.
		mSanitized = sanitized;
	}

	public Trip(final String raw, final int number, final Calendar timeStart, final Calendar timeEnd, final double odometerStart, final double odometerEnd, final double totalRevenue, final double fare, final double extras, final boolean inEuro, final boolean fixedPrice, final boolean onCredit, final boolean seatSensor, final boolean sanitized) {
		// Converts to raw units by dividing by the resolution and rounding; for example, an
		// odometer of 12.34 becomes round(123.4) = 123.
		this(raw, number, timeStart, timeEnd,
				Math.round(odometerStart / TRIP_DISTANCE_RESOLUTION), Math.round(odometerEnd / TRIP_DISTANCE_RESOLUTION),
				Math.round(totalRevenue / TRIP_CURRENCY_RESOLUTION), Math.round(fare / TRIP_CURRENCY_RESOLUTION), Math.round(extras / TRIP_CURRENCY_RESOLUTION),
				inEuro, fixedPrice, onCredit, seatSensor, sanitized);
	}

	public Trip(final int number, final Calendar timeStart, final Calendar timeEnd, final double odometerStart, final double odometerEnd, final double totalRevenue, final double fare, final double extras, final boolean inEuro, final boolean fixedPrice, final boolean onCredit, final boolean seatSensor, final boolean sanitized) {
		// Built without record text, so getRaw returns null.
		this(null, number, timeStart, timeEnd, odometerStart, odometerEnd, totalRevenue, fare, extras, inEuro, fixedPrice, onCredit, seatSensor, sanitized);
	}

	public Trip(final int number, final Calendar timeStart, final Calendar timeEnd, final double odometerStart, final double odometerEnd, final double totalRevenue, final double fare, final double extras, final boolean inEuro, final boolean fixedPrice, final boolean onCredit, final boolean seatSensor) {
		// Marked as already sanitized, so sanitize leaves it unchanged.
		this(null, number, timeStart, timeEnd, odometerStart, odometerEnd, totalRevenue, fare, extras, inEuro, fixedPrice, onCredit, seatSensor, true);
	}

	public Trip(final Parcel in) {
		// Arguments are read in the same order that writeToParcel writes them. The long values
		// select the raw-unit constructor, and the last int restores the sanitized flag.
		this(in.readString(),
				in.readInt(), fromEpoch(in.readLong()), fromEpoch(in.readLong()),
				in.readLong(), in.readLong(),
				in.readLong(), in.readLong(), in.readLong(),
				in.readInt() != 0, in.readInt() != 0, in.readInt() != 0, in.readInt() != 0, in.readInt() != 0);
	}

	public String getRaw() {
		return mRaw;
	}

	public int getNumber() {
		return mNumber;
	}

	public Calendar getTimeStart() {
		return mTimeStart;
	}

	public Calendar getTimeEnd() {
		return mTimeEnd;
	}

	public long getDuration() {
		// Whole minutes, truncated, so 90 seconds gives 1; the result is negative if the end
		// precedes the start.
		return (mTimeEnd.getTimeInMillis() - mTimeStart.getTimeInMillis()) / 60000;
	}

	public double getOdometerStart() {
		return mOdometerStart * TRIP_DISTANCE_RESOLUTION;
	}

	public long getRawOdometerStart() {
		return mOdometerStart;
	}

	public double getOdometerEnd() {
		return mOdometerEnd * TRIP_DISTANCE_RESOLUTION;
	}

	public long getRawOdometerEnd() {
		return mOdometerEnd;
	}

	/**
	 * Subtracts raw units before scaling, so an end of 66061 and a start of 66051 give 10 * 0.1 =
	 * 1.0.
	 */
	public double getDistance() {
		return (mOdometerEnd - mOdometerStart) * TRIP_DISTANCE_RESOLUTION;
	}

	public double getTotalRevenue() {
		return mTotalRevenue * TRIP_CURRENCY_RESOLUTION;
	}

	public long getRawTotalRevenue() {
		return mTotalRevenue;
	}

	public double getExtras() {
		return mExtras * TRIP_CURRENCY_RESOLUTION;
	}

	public long getRawExtras() {
		return mExtras;
	}

	public double getFare() {
		return mFare * TRIP_CURRENCY_RESOLUTION;
	}

	public long getRawFare() {
		return mFare;
	}

	/**
	 * Fare plus extras; the total revenue is not part of it.
	 */
	public double getTotal() {
		return (mFare + mExtras) * TRIP_CURRENCY_RESOLUTION;
	}

	public boolean isInEuro() {
		return mInEuro;
	}

	public boolean isFixedPrice() {
		return mFixedPrice;
	}

	public boolean isOnCredit() {
		return mOnCredit;
	}

	public boolean isSeatSensorActivated() {
		return mSeatSensor;
	}

	public boolean isSanitized() {
		return mSanitized;
	}

	/**
	 * Synchronized sanitization of number and odometer values by comparing with the ones of the last sanitized trip
	 *
	 * @param context
	 *            The application's context to access {@link SharedPreferences}
	 *
	 * @return This object
	 */
	public synchronized Trip sanitize(final Context context) {
		// Runs once per object: the method is synchronized, so a second call sees the flag already
		// set and returns the trip unchanged.
		if(!mSanitized) {
			final SharedPreferences prefs = context.getSharedPreferences(STATE_STORE, Context.MODE_PRIVATE);
			// Example for the number loop: a stored number of 300 and a decoded number of 45 give
			// 45 + 256 = 301.
			final int lastTripNo = prefs.getInt(LAST_TRIP_NO, 0);
			final long lastOdometer = prefs.getLong(LAST_ODOMETER, 0);
			final long lastTotalRevenue = prefs.getLong(LAST_TOTAL_REVENUE, 0);

			// Trip numbers are in [0,255]
			while(mNumber < lastTripNo)
				mNumber += NUMBER_LIMIT;

			// Odometer is in [0,999999]
			if(mOdometerEnd < mOdometerStart) {
				// An end below the start means the meter wrapped during the trip: a start of
				// 999990 and an end of 20 give an end of 1000020.
				mOdometerEnd += ODOMETER_LIMIT;
			}
			// Lifts both ends past each earlier wrap until the end reaches the stored end
			// odometer; for example, with 1000500 stored, a start of 400 and an end of 450 become
			// 1000400 and 1000450.
			while(mOdometerEnd < lastOdometer) {
				mOdometerStart += ODOMETER_LIMIT;
				mOdometerEnd += ODOMETER_LIMIT;
			}

			// Revenue is in [0,999999]
			while(mTotalRevenue < lastTotalRevenue) {
				// Same lifting for revenue, one REVENUE_LIMIT per step.
				mTotalRevenue += REVENUE_LIMIT;
			}

			// Fare limit is in [0,65535]
			if((mTotalRevenue - lastTotalRevenue) > mFare) {
				// The fare is replaced only when revenue grew by more than the decoded fare and
				// the number directly follows the stored one: a stored revenue of 1000, a revenue
				// of 1250 and a fare of 200 give a fare of 250.
				if(lastTripNo + 1 == mNumber)	// Successive trip?
					mFare = mTotalRevenue - lastTotalRevenue;
			}

			// The corrected number, end odometer and revenue become the reference for the next
			// trip; apply writes them asynchronously.
			mSanitized = true;
			prefs.edit()
					.putInt(LAST_TRIP_NO, mNumber)
					.putLong(LAST_ODOMETER, mOdometerEnd)
					.putLong(LAST_TOTAL_REVENUE, mTotalRevenue)
					.apply();
		}

		return this;
	}

	@Override
	public String toString() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		final int currency = mInEuro ? 0x20ac : 0xa4;		// 8364 is the Euro sign, 164 is the generic currency sign

		// Scaled values are printed with one or two decimals and a currency sign after each
		// amount.
		return String.format(Locale.US,
				"%s #%d between %s and %s (%d minutes), from %.1f km to %.1f km (distance: %.1f km), fare %.2f%c + surcharges %.2f%c = total %.2f%c (total fares over lifetime: %.2f%c), flags: %s %s %s",
				getClass().getName(), mNumber, sdf.format(mTimeStart.getTime()), sdf.format(mTimeEnd.getTime()), getDuration(), getOdometerStart(), getOdometerEnd(), getDistance(), getFare(), (char)currency, getExtras(), (char)currency, getTotal(), (char)currency, getTotalRevenue(), (char)currency, (mFixedPrice ? "fixed price" : "-"), (mOnCredit ? "on credit" : "-"), (mSeatSensor ? "seat sensor" : "-"));
	}

	@Override
	public boolean equals(final Object other) {
		if(other == null)
			return false;
		if(other == this)
			return true;
		if(!(other instanceof Trip))
			return false;

		// Equality follows compareTo, so the raw text and the sanitized flag are ignored; hashCode
		// uses the same fields.
		return compareTo((Trip)other) == 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;

		result = prime * result + mNumber;
		result = prime * result + mTimeStart.hashCode();
		result = prime * result + mTimeEnd.hashCode();
		result = prime * result + Long.valueOf(mOdometerStart).hashCode();
		result = prime * result + Long.valueOf(mOdometerEnd).hashCode();
		result = prime * result + Long.valueOf(mTotalRevenue).hashCode();
		result = prime * result + Long.valueOf(mFare).hashCode();
		result = prime * result + Long.valueOf(mExtras).hashCode();
		result = prime * result + (mInEuro ? 1 : 0);
		result = prime * result + (mFixedPrice ? 1 : 0);
		result = prime * result + (mOnCredit ? 1 : 0);
		result = prime * result + (mSeatSensor ? 1 : 0);
		return result;
	}

	@Override
	public int compareTo(final Trip other) {
		// A null argument sorts before this trip.
		if(other == null)
			return 1;

		int result = 0;

		// Fields are compared in a fixed order, number first, and the first difference decides the
		// result; numeric differences give the sign.
		if(result == 0)
			result = mNumber - other.getNumber();
		if(result == 0)
			result = mTimeStart.compareTo(other.getTimeStart());
		if(result == 0)
			result = mTimeEnd.compareTo(other.getTimeEnd());
		if(result == 0)
			result = (int)(mOdometerStart - other.getRawOdometerStart());
		if(result == 0)
			result = (int)(mOdometerEnd - other.getRawOdometerEnd());
		if(result == 0)
			result = (int)(mTotalRevenue - other.getRawTotalRevenue());
		if(result == 0)
			result = (int)(mFare - other.getRawFare());
		if(result == 0)
			result = (int)(mExtras - other.getRawExtras());
		// For each flag, false sorts before true.
		if(result == 0)
			if(other.isInEuro())
				result = mInEuro ? 0 : -1;
			else
				result = mInEuro ? 1 : 0;
		if(result == 0)
			if(other.isFixedPrice())
				result = mFixedPrice ? 0 : -1;
			else
				result = mFixedPrice ? 1 : 0;
		if(result == 0)
			if(other.isOnCredit())
				result = mOnCredit ? 0 : -1;
			else
				result = mOnCredit ? 1 : 0;
		if(result == 0)
			if(other.isSeatSensorActivated())
				result = mSeatSensor ? 0 : -1;
			else
				result = mSeatSensor ? 1 : 0;

		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Times travel as epoch milliseconds, and the Parcel constructor turns them back into
		// Calendars in the default time zone.
		dest.writeString(mRaw);
		dest.writeInt(mNumber);
		dest.writeLong(mTimeStart.getTimeInMillis());
		dest.writeLong(mTimeEnd.getTimeInMillis());
		dest.writeLong(mOdometerStart);
		dest.writeLong(mOdometerEnd);
		dest.writeLong(mTotalRevenue);
		dest.writeLong(mFare);
		dest.writeLong(mExtras);
		dest.writeInt(mInEuro ? 1 : 0);
		dest.writeInt(mFixedPrice ? 1 : 0);
		dest.writeInt(mOnCredit ? 1 : 0);
		dest.writeInt(mSeatSensor ? 1 : 0);
		dest.writeInt(mSanitized ? 1 : 0);
	}

	/**
	 * Required by the Parcelable contract to rebuild trips from a Parcel.
	 */
	public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>() {
		public Trip createFromParcel(final Parcel in) {
			return new Trip(in);
		}

		public Trip[] newArray(final int size) {
			return new Trip[size];
		}
	};

	/**
	 * Raw trip data
	 */
	protected final String mRaw;

	/**
	 * Not final because sanitize raises it past the wrap at 256.
	 */
	protected int mNumber;
	// Attention! Do not measure time when it changed on the taximeter (e.g. automatic daylight saving time or by manual adjustment)! This will produce constantly negative durations...
	protected final Calendar mTimeStart;
	protected final Calendar mTimeEnd;
	/**
	 * Odometer readings in TRIP_DISTANCE_RESOLUTION units; sanitize may add multiples of
	 * ODOMETER_LIMIT.
	 */
	protected long mOdometerStart;
	protected long mOdometerEnd;

	/**
	 * Total revenue over lifetime of taximeter up to this trip
	 */
	protected long mTotalRevenue;

	/**
	 * Extras (surcharges) collected by the extras buttons
	 */
	protected final long mExtras;

	/**
	 * Fare in currency units; sanitize may replace it with the revenue difference.
	 */
	protected long mFare;

	/**
	 * If set, fare is in Euro
	 */
	protected final boolean mInEuro;

	/**
	 * When this flag is set, the meter was on fixed price.
	 */
	protected final boolean mFixedPrice;

	/**
	 * This flag is set if the trip was paid on credit.
	 */
	protected final boolean mOnCredit;

	/**
	 * This flag is set if the seat sensor was activated during this trip.
	 */
	protected final boolean mSeatSensor;

	/**
	 * Volatile, so a read through isSanitized sees the value set inside the synchronized sanitize.
	 */
	protected volatile boolean mSanitized;

	/**
	 * Converts a timestamp in milliseconds since the epoch to a Calendar object.
	 */
	protected static Calendar fromEpoch(final long epoch) {
		// Uses the default time zone and locale.
		final Calendar c = new GregorianCalendar();
		c.setTimeInMillis(epoch);
		return c;
	}

	/**
	 * Checks validity of passed in data
	 *
	 * @throws InvalidTripDataException
	 */
	protected static void checkValidity(final String data) throws InvalidTripDataException {
		// Every character is XORed in, so the values must cancel out; for example, the characters
		// 0x04, 0x0B and 0x0F give 0.
		int lrc = 0;
		for(int i=0; i<data.length(); i++)
			lrc = lrc ^ data.charAt(i);
		if(lrc != 0)
			throw new InvalidTripDataException("CRC error.");

		if((data.charAt(0) != 0x04) || (data.charAt(1) != 0x0b))
				throw new InvalidTripDataException("Boundary markers invalid.");
		// Rejects hours above 23, minutes above 59 and a high odometer character above 15; the
		// next check repeats this for the end values.
		if((data.charAt(3) > 23) || (data.charAt(4) > 59) || (data.charAt(5) > 15))
			throw new InvalidTripDataException("Boundary markers invalid.");
		if((data.charAt(8) > 23) || (data.charAt(9) > 59) || (data.charAt(10) > 15))
			throw new InvalidTripDataException("Boundary markers invalid.");
		// The high character of the revenue is limited to 15, and the high character of the extras
		// to 39.
		if((data.charAt(13) > 15) || (data.charAt(16) > 39))
			throw new InvalidTripDataException("Boundary markers invalid.");
	}

	/**
	 * Moves start and end back by a day when the trip crossed midnight or would end after now.
	 */
	protected static void sanitizeStartEnd(final Calendar start, final Calendar end, final Calendar now) {
		// Example: 23:50 to 00:10 on the same date has its end before its start, so the start
		// moves to the day before.
		if(end.before(start))
			start.add(Calendar.DAY_OF_MONTH, -1);
		// If the end is still after the reference, both times move back a day: with a reference of
		// 08:30, a trip from 22:00 to 22:30 is placed on the day before.
		if(now.before(end)) {
			start.add(Calendar.DAY_OF_MONTH, -1);
			end.add(Calendar.DAY_OF_MONTH, -1);
		}
	}
}
