/*
 * Defines a Binder callback interface through which one side reports push-to-talk updates, call
 * requests, responses, endings and missed calls, user and channel changes, and connection state.
 * Stub is the receiving side: asInterface returns the local object when it lives in the same
 * process, and otherwise returns a Proxy. The Proxy packs each call into a Parcel and sends it
 * with a numbered transaction code. Stub.onTransact decodes those codes, reading fields in the
 * same order, and calls the abstract methods. For the calls that carry user or channel objects,
 * the receiver writes the objects back into the reply, and the Proxy reads them into the caller's
 * own instances.
 */
package bipr.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IBIPRServiceResult extends IInterface
{

    /**
     * Implementations extend this class and supply the eight callbacks; remote calls reach them
     * through onTransact, local ones directly through asInterface's result.
     */
    public abstract class Stub extends Binder implements IBIPRServiceResult
    {

        public Stub()
        {
            // Registers this object under the descriptor, so that queryLocalInterface in
            // asInterface finds it when caller and implementation share a process.
            attachInterface(this, "bipr.client.service.IBIPRServiceResult");
        }

        /**
         * Returns null for a null binder and the Stub itself when the binder is local, so those
         * calls are plain Java calls with no marshalling. Any other binder is wrapped in a new
         * Proxy.
         */
        public static IBIPRServiceResult asInterface(IBinder binder)
        {
            if(binder == null)
                return null;
            android.os.IInterface localInterface = binder.queryLocalInterface("bipr.client.service.IBIPRServiceResult");
            if(localInterface != null && (localInterface instanceof IBIPRServiceResult))
                return (IBIPRServiceResult)localInterface;
            else
                return new Proxy(binder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each case must read fields in exactly the order the matching Proxy method wrote them.
         * enforceInterface rejects a parcel whose interface token differs from the descriptor.
         * Unknown codes fall through to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch(code)
            {
            default:
                return super.onTransact(code, data, reply, flags);

            // INTERFACE_TRANSACTION
            case 1598968902:
                // Answers descriptor queries without checking an interface token, since this query
                // carries none.
                reply.writeString("bipr.client.service.IBIPRServiceResult");
                return true;

            case 1:
                data.enforceInterface("bipr.client.service.IBIPRServiceResult");
                onPttUpdate(data.readInt(), data.readString());
                reply.writeNoException();
                return true;

            case 2:
                data.enforceInterface("bipr.client.service.IBIPRServiceResult");
                onCallResReceived(data.readInt(), data.readInt());
                reply.writeNoException();
                return true;

            case 3:
                data.enforceInterface("bipr.client.service.IBIPRServiceResult");
                // A leading int of 0 stands for a null caller; any other value means a serialized
                // user record follows.
                IBIPRUser caller = null;
                if(data.readInt() != 0)
                    caller = IBIPRUser.CREATOR.createFromParcel(data);
                List<IBIPRUser> list = data.createTypedArrayList(IBIPRUser.CREATOR);
                // callType is read last because the Proxy writes it after the list.
                onCallReqReceived(caller, list, data.readInt());
                reply.writeNoException();
                // The caller and the list are written back after the callback returns, so changes
                // the implementation made to them reach the Proxy. Flag 1 is
                // Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                if(caller != null)
                {
                    reply.writeInt(1);
                    caller.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                reply.writeTypedList(list);
                return true;

            case 4:
                data.enforceInterface("bipr.client.service.IBIPRServiceResult");
                onCallEndReceived(data.readInt(), data.readInt());
                reply.writeNoException();
                return true;

            case 5:
                data.enforceInterface("bipr.client.service.IBIPRServiceResult");
                onCallMissedWhenBusyReceived(data.readInt());
                reply.writeNoException();
                return true;

            case 6:
                data.enforceInterface("bipr.client.service.IBIPRServiceResult");
                IBIPRUser user = null;
                if(data.readInt() != 0)
                    user = IBIPRUser.CREATOR.createFromParcel(data);
                // The user object, possibly changed by the callback, is returned with the same
                // presence flag that the Proxy's updateUser expects.
                updateUser(user);
                reply.writeNoException();
                if(user != null)
                {
                    reply.writeInt(1);
                    user.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                return true;

            case 7:
                data.enforceInterface("bipr.client.service.IBIPRServiceResult");
                IBIPRChannel channel = null;
                if(data.readInt() != 0)
                    channel = IBIPRChannel.CREATOR.createFromParcel(data);
                // The channel gets the same in-out treatment as the user in case 6, with its own
                // presence flag.
                updateChannel(channel);
                reply.writeNoException();
                if(channel != null)
                {
                    reply.writeInt(1);
                    channel.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                return true;

            case 8:
                data.enforceInterface("bipr.client.service.IBIPRServiceResult");
                onConnectionState(data.readInt());
                reply.writeNoException();
                return true;
            }
        }

        /**
         * Every descriptor literal in this file equals this value; Stub and Proxy must use the
         * same string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "bipr.client.service.IBIPRServiceResult";
        /**
         * Codes 1 through 8 match the switch cases and the literals the Proxy passes to transact.
         * Renumbering only one side sends calls to the wrong method.
         */
        static final int TRANSACTION_onPttUpdate = 1;
        static final int TRANSACTION_onCallResReceived = 2;
        static final int TRANSACTION_onCallReqReceived = 3;
        static final int TRANSACTION_onCallEndReceived = 4;
        static final int TRANSACTION_onCallMissedWhenBusyReceived = 5;
        static final int TRANSACTION_updateUser = 6;
        static final int TRANSACTION_updateChannel = 7;
        static final int TRANSACTION_onConnectionState = 8;

        private static class Proxy
            implements IBIPRServiceResult
        {

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "bipr.client.service.IBIPRServiceResult";
            }

            public void onPttUpdate(int state, String text)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("bipr.client.service.IBIPRServiceResult");
                    data.writeInt(state);
                    data.writeString(text);
                    // Flags 0 make this a two-way call, so the caller waits until the remote
                    // onPttUpdate returns.
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onCallResReceived(int session, int response)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("bipr.client.service.IBIPRServiceResult");
                    data.writeInt(session);
                    data.writeInt(response);
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onCallReqReceived(IBIPRUser caller, List<IBIPRUser> users, int callType)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("bipr.client.service.IBIPRServiceResult");
                    // The presence flag 1 or 0 lets a null caller be sent; writeToParcel flag 0
                    // marks this as an ordinary argument.
                    if(caller != null)
                    {
                        data.writeInt(1);
                        caller.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
                    data.writeTypedList(users);
                    data.writeInt(callType);
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    // Reads back what the Stub wrote after its callback, updating the caller's own
                    // user object in place.
                    if(reply.readInt() != 0)
                        caller.readFromParcel(reply);
                    // Brings users in line with the list the receiver wrote back, so the
                    // callback's edits become visible to the caller.
                    reply.readTypedList(users, IBIPRUser.CREATOR);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onCallEndReceived(int session, int reason)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("bipr.client.service.IBIPRServiceResult");
                    data.writeInt(session);
                    data.writeInt(reason);
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onCallMissedWhenBusyReceived(int session)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("bipr.client.service.IBIPRServiceResult");
                    data.writeInt(session);
                    mRemote.transact(5, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void updateUser(IBIPRUser user)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("bipr.client.service.IBIPRServiceResult");
                    if(user != null)
                    {
                        data.writeInt(1);
                        user.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    // Copies the receiver's version of the user back into the object that was
                    // passed in.
                    if(reply.readInt() != 0)
                        user.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void updateChannel(IBIPRChannel channel)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("bipr.client.service.IBIPRServiceResult");
                    if(channel != null)
                    {
                        data.writeInt(1);
                        channel.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    // Copies the receiver's version of the channel back into the object that was
                    // passed in.
                    if(reply.readInt() != 0)
                        channel.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onConnectionState(int state)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("bipr.client.service.IBIPRServiceResult");
                    data.writeInt(state);
                    mRemote.transact(8, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Binder of the remote Stub; every transaction goes through it, and asBinder returns
             * it.
             */
            private IBinder mRemote;
        }

    }

    public abstract void onConnectionState(int state)
        throws RemoteException;

    public abstract void updateChannel(IBIPRChannel channel)
        throws RemoteException;

    public abstract void updateUser(IBIPRUser user)
        throws RemoteException;

    public abstract void onCallMissedWhenBusyReceived(int session)
        throws RemoteException;

    public abstract void onCallEndReceived(int session, int reason)
        throws RemoteException;

    /**
     * caller and users are in-out arguments: over Binder, a remote implementation's changes to
     * them are copied back into the caller's objects.
     */
    public abstract void onCallReqReceived(IBIPRUser caller, List<IBIPRUser> users, int callType)
        throws RemoteException;

    public abstract void onCallResReceived(int session, int response)
        throws RemoteException;

    public abstract void onPttUpdate(int state, String text)
        throws RemoteException;
}
