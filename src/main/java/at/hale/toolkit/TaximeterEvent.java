package at.hale.toolkit;

import at.hale.toolkit.exceptions.EventNotFoundException;
import at.hale.toolkit.exceptions.InvalidEventDataException;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * An event frame of the EPS taximeter, as TaximeterEps reads it from its data buffer. The frame
 * format is not known here, so no buffer holds an event: TaximeterEps keeps its data and reports
 * no status or trip.
 */
class TaximeterEvent {

	private int mEndIndex;
	private HaleDevice.Status mStatus;
	private Calendar mTimestamp;
	private double mOdometer;
	private BigDecimal mFare;
	private BigDecimal mExtras;

	TaximeterEvent(String buffer) throws EventNotFoundException, InvalidEventDataException {
		throw new EventNotFoundException("No EPS event found in data stream.");
	}

	int getEndIndex() {
		return mEndIndex;
	}

	HaleDevice.Status getStatus() {
		return mStatus;
	}

	Calendar getTimestamp() {
		return mTimestamp;
	}

	double getOdometer() {
		return mOdometer;
	}

	BigDecimal getFare() {
		return mFare;
	}

	BigDecimal getExtras() {
		return mExtras;
	}
}
