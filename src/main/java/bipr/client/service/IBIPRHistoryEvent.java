/*
 * Carries one history entry, with its caller and participant users, between processes as an
 * Android Parcelable. readFromParcel must read fields in exactly the order writeToParcel writes
 * them, which differs from the declared order.
 */
package bipr.client.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class IBIPRHistoryEvent implements Parcelable {

	public String eventType;
	public String eventStatus;
	public long startTimeMs;
	public long durationMs;
	public boolean viewed;
	public boolean isOK;
	public IBIPRUser caller;
	public List<IBIPRUser> participants;
	public String channelName;

	public IBIPRHistoryEvent() {
		super();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// A null caller is written as a null marker and reads back as null.
		dest.writeParcelable(caller, 0);
		dest.writeList(participants);
		dest.writeLong(durationMs);
		dest.writeString(channelName);
		dest.writeLong(startTimeMs);
		dest.writeInt(isOK ? 1 : 0);
		dest.writeString(eventType);
		dest.writeString(eventStatus);
		dest.writeInt(viewed ? 1 : 0);
	}

	/**
	 * participants is still null here, so readFromParcel creates the list before filling it.
	 */
	public IBIPRHistoryEvent(Parcel parcel) {

		readFromParcel(parcel);
	}

	public void readFromParcel(Parcel parcel) {
		caller = parcel.readParcelable(IBIPRUser.class.getClassLoader());
		if (participants == null) {
			participants = new ArrayList<IBIPRUser>();
		}
		// readList adds entries to the given list, so the list must exist first. IBIPRUser's class
		// loader lets the elements be rebuilt.
		parcel.readList(participants, IBIPRUser.class.getClassLoader());

		this.durationMs = parcel.readLong();
		this.channelName = parcel.readString();
		this.startTimeMs = parcel.readLong();
		// Only a stored 1 reads back as true, matching the 1 or 0 written for isOK and viewed.
		this.isOK = parcel.readInt() == 1;
		this.eventType = parcel.readString();
		this.eventStatus = parcel.readString();
		this.viewed = parcel.readInt() == 1;
	}

	public static final Creator<IBIPRHistoryEvent> CREATOR = new Creator<IBIPRHistoryEvent>() {
		@Override
		public IBIPRHistoryEvent createFromParcel(Parcel source) {
			return new IBIPRHistoryEvent(source);
		}

		@Override
		public IBIPRHistoryEvent[] newArray(int size) {
			return new IBIPRHistoryEvent[size];
		}
	};
}
