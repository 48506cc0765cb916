/*
 * Holds one user's record (session, id, online flag, name and alias, talking state, type, last
 * channel, six boolean flags and a channel list) and sends it across processes as a Parcelable.
 * writeToParcel and readFromParcel must keep the same field order. The record also keeps per-user
 * message and missed-call counters, plus class-wide totals shared by all instances. None of these
 * counters are parceled. Equality and hash use the id, while natural ordering uses the alias.
 */
package bipr.client.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class IBIPRUser
    implements Parcelable, Comparable<IBIPRUser>
{

    /**
     * Calling this() first guarantees channelList exists before readFromParcel fills it.
     */
    public IBIPRUser(Parcel parcel)
    {
        this();
        readFromParcel(parcel);
    }

    public IBIPRUser()
    {
        channelList = new ArrayList<Integer>();
    }

    public int getTalkingState()
    {
        return talkingState;
    }

    public boolean isMuted()
    {
        return muted;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setMuted(boolean isMuted)
    {
        muted = isMuted;
    }

    public boolean isDeafened()
    {
        return deafened;
    }

    public void setDeafened(boolean isDeafened)
    {
        deafened = isDeafened;
    }

    public int getLastChannel()
    {
        return lastchannel;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Equality uses id alone. The hash uses id too.
     */
    public final boolean equals(Object obj)
    {
        if(!(obj instanceof IBIPRUser))
            return false;
        else
            return id == ((IBIPRUser)obj).id;
    }

    public final List<Integer> getChannelList()
    {
        return channelList;
    }

    public final int hashCode()
    {
        return id;
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        int trueValue = 1;
        // Writes a leading 0 that readFromParcel reads and throws away; both sides must keep this
        // slot to stay aligned.
        parcel.writeInt(0);
        parcel.writeInt(session);
        parcel.writeInt(id);
        int onlineValue;
        // Online is stored as 1 or 0, and readFromParcel treats only the value 1 as true.
        if(isOnline)
            onlineValue = trueValue;
        else
            onlineValue = 0;
        parcel.writeInt(onlineValue);
        parcel.writeString(name);
        parcel.writeString(alias);
        parcel.writeFloat(averageAvailable);
        parcel.writeInt(getTalkingState());
        // Writes the ordinal, which readFromParcel maps back through values(), so reordering
        // IBIPRUserType changes the meaning of parcels already encoded.
        parcel.writeInt(userType.ordinal());
        parcel.writeInt(lastchannel);
        // The array length is fixed at six on both sides, and the index order here must match the
        // reads in readFromParcel.
        boolean states[] = new boolean[6];
        states[0] = isCurrent;
        states[1] = muted;
        states[2] = deafened;
        states[3] = mAllowMap;
        states[4] = mInCall;
        states[5] = isSelected;
        parcel.writeBooleanArray(states);
        parcel.writeList(channelList);
    }

    public void readFromParcel(Parcel parcel)
    {
        parcel.readInt();
        session = parcel.readInt();
        id = parcel.readInt();
        int onlineValue = parcel.readInt();
        boolean online = false;
        if(onlineValue == 1)
            online = true;
        isOnline = online;
        name = parcel.readString();
        alias = parcel.readString();
        averageAvailable = parcel.readFloat();
        talkingState = parcel.readInt();
        userType = IBIPRUserType.values()[parcel.readInt()];
        lastchannel = parcel.readInt();
        boolean states[] = new boolean[6];
        parcel.readBooleanArray(states);
        isCurrent = states[0];
        muted = states[1];
        deafened = states[2];
        mAllowMap = states[3];
        mInCall = states[4];
        isSelected = states[5];
        // The null check matters only if a caller has cleared the public channelList; readList
        // adds the parcel's entries to this list.
        if(channelList == null)
            channelList = new ArrayList<Integer>();
        parcel.readList(channelList, getClass().getClassLoader());
    }

    public int getId()
    {
        return id;
    }

    public void setId(int newId)
    {
        id = newId;
    }

    public boolean isOnline()
    {
        return isOnline;
    }

    public void setOnline(boolean online)
    {
        isOnline = online;
    }

    public boolean isAllowMap()
    {
        return mAllowMap;
    }

    public void setAllowMap(boolean allowMap)
    {
        mAllowMap = allowMap;
    }

    /**
     * Orders users by alias alone, so two users with different ids but equal aliases compare as 0.
     */
    public int compareTo(IBIPRUser user)
    {
        return alias.compareTo(user.alias);
    }

    public boolean isInCall()
    {
        return mInCall;
    }

    public void setInCall(boolean inCall)
    {
        mInCall = inCall;
    }

    public int getMessageVoiceCount()
    {
        return mMessageVoiceCount;
    }

    public void setMessageVoiceCount(int count)
    {
        mMessageVoiceCount = count;
    }

    public void incMessageVoiceCount()
    {
        // Every increment also raises the static total, which counts across all users.
        mSumMessageVoiceCount = 1 + mSumMessageVoiceCount;
        mMessageVoiceCount = 1 + mMessageVoiceCount;
    }

    public void decMessageVoiceCount()
    {
        // The total drops only when this user still has a pending count and the total is positive.
        // Example: own 2, total 5 gives own 1, total 4. Own 0, total -3 resets the total to 0. Own
        // 0, total 5 leaves the total at 5.
        if(mMessageVoiceCount > 0 && mSumMessageVoiceCount > 0)
            mSumMessageVoiceCount = -1 + mSumMessageVoiceCount;
        else if(mSumMessageVoiceCount < 0)
            mSumMessageVoiceCount = 0;
        if(mMessageVoiceCount > 0)
            mMessageVoiceCount = -1 + mMessageVoiceCount;
        else
            mMessageVoiceCount = 0;
    }

    public int getMessageTextCount()
    {
        return mMessageTextCount;
    }

    public void setMessageTextCount(int count)
    {
        mMessageTextCount = count;
    }

    public void incMessageTextCount()
    {
        mSumMessageTextCount = 1 + mSumMessageTextCount;
        mMessageTextCount = 1 + mMessageTextCount;
    }

    public void decMessageTextCount()
    {
        // Same rule as decMessageVoiceCount: the text total follows only decrements backed by a
        // positive per-user count, and a negative total is clamped to 0.
        if(mMessageTextCount > 0 && mSumMessageTextCount > 0)
            mSumMessageTextCount = -1 + mSumMessageTextCount;
        else if(mSumMessageTextCount < 0)
            mSumMessageTextCount = 0;
        if(mMessageTextCount > 0)
            mMessageTextCount = -1 + mMessageTextCount;
        else
            mMessageTextCount = 0;
    }

    public static int getSumMessageVoiceCount()
    {
        return mSumMessageVoiceCount;
    }

    public static int getSumMessageTextCount()
    {
        return mSumMessageTextCount;
    }

    public int getMissedCallCount()
    {
        return mMissedCallCount;
    }

    public void incMissedCallCount()
    {
        mMissedCallCount = 1 + mMissedCallCount;
    }

    public void decMissedCallCount()
    {
        // Never goes below 0; decrementing at 0 leaves 0.
        if(mMissedCallCount > 0)
            mMissedCallCount = -1 + mMissedCallCount;
        else
            mMissedCallCount = 0;
    }

    /**
     * Used by the Stub and by createTypedArrayList to rebuild users from parcels.
     */
    public static final Parcelable.Creator<IBIPRUser> CREATOR = new Parcelable.Creator<IBIPRUser>(){

        public IBIPRUser createFromParcel(Parcel parcel)
        {
            return new IBIPRUser(parcel);
        }

        public IBIPRUser[] newArray(int size)
        {
            return new IBIPRUser[size];
        }

    };
    public static final int TALKINGSTATE_PASSIVE = 0;
    public static final int TALKINGSTATE_TALKING = 1;
    public static final int TALKINGSTATE_SHOUTING = 2;
    public static final int TALKINGSTATE_WHISPERING = 3;
    public static final int USERSTATE_NONE = 0;
    public static final int USERSTATE_MUTED = 1;
    public static final int USERSTATE_DEAFENED = 2;
    public boolean mAllowMap;
    public boolean mInCall;
    public int mMessageTextCount;
    public int mMessageVoiceCount;
    /**
     * Static totals shared by every instance and not parceled, so each process keeps its own.
     */
    private static int mSumMessageTextCount = 0;
    private static int mSumMessageVoiceCount = 0;
    public int mMissedCallCount;
    public static IBIPRChannel currentChannel;
    public float averageAvailable;
    public List<Integer> channelList;
    public String name;
    public boolean isCurrent;
    public IBIPRUserType userType;
    public boolean deafened;
    public int session;
    public int id;
    public boolean isOnline;
    public String alias;
    public int userState;
    public boolean muted;
    public int lastchannel;
    public boolean isSelected;
    public int talkingState;

    public static enum IBIPRUserType
    {

        /**
         * Constant order is part of the parcel format, because users are sent by ordinal.
         */
        Regular, NagoyaBus, NagoyaAndroidDispatcher, NagoyaPCDispatcher, GenericBus, GenericPCDispatcher;
    }

}
