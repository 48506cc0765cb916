/*
 * Carries one channel's state between processes as an Android Parcelable, with public fields that
 * callers read and set directly. writeToParcel and readFromParcel must keep the same field order.
 * talkingUser, muted and removed are not parcelled, so a copy built by CREATOR gets null, false
 * and false for them. Equality and hash code use only id.
 */
package bipr.client.service;

import android.os.Parcel;
import android.os.Parcelable;

public class IBIPRChannel implements Parcelable {

	public int id;
	public String name;
	public int userCount;
	public boolean hasParent;
	public boolean hasPosition;
	public int parent;
	public int position;
	public int channelType;
	public int level;
	public IBIPRUser talkingUser;
	public boolean muted;
	public boolean removed;

	public IBIPRUser getTalkingUser() {
		return talkingUser;
	}

	public void setTalkingUser(IBIPRUser talkingUser) {
		this.talkingUser = talkingUser;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public IBIPRChannel() {
		super();
		removed = false;
		muted = false;
	}

	/**
	 * Two channels with the same id are equal even if their name or counts differ, which matches
	 * hashCode returning id.
	 */
	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof IBIPRChannel))
			return false;
		IBIPRChannel that = (IBIPRChannel) o;
		return (this.id == that.id);
	}

	@Override
	public final int hashCode() {
		return id;
	}

	@Override
	public final String toString() {
		return "Channel [id=" + id + ", name=" + name + ", userCount="
				+ userCount + "]";
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Leading 0 that readFromParcel reads and drops; both sides must agree on it, or every
		// later field shifts.
		dest.writeInt(0);
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(userCount);
		// Booleans travel as ints, 1 for true and 0 for false.
		dest.writeInt(hasParent ? 1 : 0);
		dest.writeInt(hasPosition ? 1 : 0);
		dest.writeInt(parent);
		dest.writeInt(position);
		dest.writeInt(channelType);
		dest.writeInt(level);
	}

	public IBIPRChannel(Parcel src) {
		// Runs the no-arg constructor first so that muted and removed start false, since the
		// parcel carries neither.
		this();
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src) {
		// leading version marker, not used
		src.readInt();
		this.id = src.readInt();
		this.name = src.readString();
		this.userCount = src.readInt();
		this.hasParent = (src.readInt() == 1);
		this.hasPosition = (src.readInt() == 1);
		this.parent = src.readInt();
		this.position = src.readInt();
		this.channelType = src.readInt();
		this.level = src.readInt();
	}

	public static final Creator<IBIPRChannel> CREATOR = new Creator<IBIPRChannel>() {
		@Override
		public IBIPRChannel createFromParcel(Parcel source) {
			return new IBIPRChannel(source);
		}

		@Override
		public IBIPRChannel[] newArray(int size) {
			return new IBIPRChannel[size];
		}
	};
}
