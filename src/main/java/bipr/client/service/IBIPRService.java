/*
 * Defines a remote call interface over Android Binder. Stub.asInterface gives a caller either the
 * local implementation or a Proxy, which packs each call into a Parcel, sends it with a numeric
 * code through transact and unpacks the reply. On the receiving side, Stub.onTransact switches on
 * the same code, checks the interface token and reads the arguments in the order the Proxy wrote
 * them. It then calls the abstract method that a concrete subclass supplies, and writes a
 * no-exception marker followed by any result. Both sides share one wire contract: per-method
 * codes, argument order, booleans sent as int 0 or 1, and an int presence flag ahead of each
 * nullable object, so a signature change must touch the declaration, the proxy method and the
 * matching case together.
 */
package bipr.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException because a Proxy call can fail in transport or rethrow an
 * exception raised on the service side; a local implementation reached through asInterface is
 * called directly and raises only what it throws itself.
 */
public interface IBIPRService extends IInterface
{
    /**
     * A service-side object extends this and implements the abstract methods; being a Binder it
     * can be handed to other processes, and their calls reach those methods through onTransact.
     */
    public static abstract class Stub extends Binder implements IBIPRService
    {
        /**
         * Interface name written as the token at the head of every request and checked by
         * enforceInterface; the same string literal is repeated throughout the file, so every copy
         * has to change together.
         */
        private static final String DESCRIPTOR = "bipr.client.service.IBIPRService";
        /**
         * Per-method transaction codes; they must equal the literal numbers in the onTransact
         * cases and in each Proxy transact call, or a request is dispatched to another method or
         * falls through to super.onTransact.
         */
        static final int TRANSACTION_IsIndividualCallActive = 25;

        static final int TRANSACTION_SOSCall = 3;

        static final int TRANSACTION_controledCrash = 24;

        static final int TRANSACTION_disconnect = 18;

        static final int TRANSACTION_getCallHistoryList = 16;

        static final int TRANSACTION_getChannel = 11;

        static final int TRANSACTION_getChannelList = 14;

        static final int TRANSACTION_getConnectionState = 4;

        static final int TRANSACTION_getCurrentChannelList = 17;

        static final int TRANSACTION_getCurrentUser = 19;

        static final int TRANSACTION_getError = 8;

        static final int TRANSACTION_getServiceVersion = 22;

        static final int TRANSACTION_getServiceVersionCode = 23;

        static final int TRANSACTION_getUser = 9;

        static final int TRANSACTION_getUserById = 10;

        static final int TRANSACTION_getUserList = 15;

        static final int TRANSACTION_individualCall = 1;

        static final int TRANSACTION_joinChannel = 21;

        static final int TRANSACTION_registerCallBack = 6;

        static final int TRANSACTION_resetMissedCallsCount = 20;

        static final int TRANSACTION_sendCallEnd = 12;

        static final int TRANSACTION_sendCallResponse = 13;

        static final int TRANSACTION_sendPttRequest = 5;

        static final int TRANSACTION_setOutputMutted = 26;

        static final int TRANSACTION_setupCall = 2;

        static final int TRANSACTION_unregisterCallBack = 7;

        /**
         * Attaching this object under the descriptor makes queryLocalInterface on it return this
         * object, which is how asInterface recognises a same-process binder and skips the Proxy.
         */
        public Stub()
        {
            attachInterface(this, "bipr.client.service.IBIPRService");
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process and was
         * attached under the descriptor, and otherwise a new Proxy around it. For example, a
         * service bound within the same process yields its own Stub subclass, so calls run
         * directly on the caller's thread with no parceling.
         */
        public static IBIPRService asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("bipr.client.service.IBIPRService");
            // The instanceof test guards the cast in case an object of some other type was
            // attached under the same descriptor.
            if (iin != null && iin instanceof IBIPRService)
            {
                return (IBIPRService) iin;
            } else
            {
                return new Stub.Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Runs in the service process, on a Binder thread, once for each incoming call. Each
         * handled case writes its reply and returns true. If the implementation throws,
         * writeNoException is skipped, and for exception types that Parcel can carry, the platform
         * records the exception in the reply so the caller's readException rethrows it.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch (code)
            {
                // Unknown codes, including those from a client built against a different set of
                // codes, leave the switch here and end in super.onTransact, which returns false
                // for codes it does not handle.
                default:
                    break;

                // INTERFACE_TRANSACTION: report the descriptor
                case 1598968902: 
                    reply.writeString("bipr.client.service.IBIPRService");
                    return true;

                case 1:
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // SecurityException when it differs from the descriptor, so no arguments are
                    // read from a parcel meant for another interface.
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    // Arguments are read in exactly the order Proxy.individualCall wrote them,
                    // string then int; swapping either side would misread the payload rather than
                    // fail.
                    String userName = data.readString();
                    int channelId = data.readInt();
                    individualCall(userName, channelId);
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    // createStringArrayList rebuilds the list written by writeStringList, and a
                    // null list from the caller arrives here as null rather than empty.
                    java.util.List<String> userNames = data.createStringArrayList();
                    int setupChannelId = data.readInt();
                    setupCall(userNames, setupChannelId);
                    reply.writeNoException();
                    return true;

                case 3:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    // Booleans travel as ints and any nonzero value reads as true, matching the
                    // Proxy's 1 for true and 0 for false.
                    boolean sos = data.readInt() != 0;
                    SOSCall(sos);
                    reply.writeNoException();
                    return true;

                case 4:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    int connectionState = getConnectionState();
                    // The no-exception marker has to come before the result, because the Proxy
                    // calls readException before it reads the int.
                    reply.writeNoException();
                    reply.writeInt(connectionState);
                    return true;

                case 5:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    boolean pttRequest = data.readInt() != 0;
                    sendPttRequest(pttRequest);
                    reply.writeNoException();
                    return true;

                case 6:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    // The callback arrives as a binder reference to an object in the caller's
                    // process and is converted through IBIPRServiceResult.Stub.asInterface before
                    // the implementation receives it.
                    IBIPRServiceResult callback = bipr.client.service.IBIPRServiceResult.Stub.asInterface(data.readStrongBinder());
                    registerCallBack(callback);
                    reply.writeNoException();
                    return true;

                case 7:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    IBIPRServiceResult removedCallback = bipr.client.service.IBIPRServiceResult.Stub.asInterface(data.readStrongBinder());
                    unregisterCallBack(removedCallback);
                    reply.writeNoException();
                    return true;

                case 8:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    String error = getError();
                    reply.writeNoException();
                    // Parcel writes a null string in a form that readString returns as null, so
                    // the caller can get null back as well as text.
                    reply.writeString(error);
                    return true;

                case 9:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    int userIndex = data.readInt();
                    IBIPRUser user = getUser(userIndex);
                    reply.writeNoException();
                    // Nullable result framing: an int 1 followed by the user's own serialization,
                    // or a lone int 0 for null. The Proxy reads this flag before it calls
                    // IBIPRUser.CREATOR, so both sides must keep it.
                    if (user != null)
                    {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the
                        // object as written as a return value.
                        user.writeToParcel(reply, 1);
                    } else
                    {
                        reply.writeInt(0);
                    }
                    return true;

                case 10:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    int userId = data.readInt();
                    // Same presence-flag framing as the index lookup above; the id is passed
                    // straight to the implementation without any check in this layer.
                    IBIPRUser userById = getUserById(userId);
                    reply.writeNoException();
                    if (userById != null)
                    {
                        reply.writeInt(1);
                        userById.writeToParcel(reply, 1);
                    } else
                    {
                        reply.writeInt(0);
                    }
                    return true;

                case 11:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    // The index is passed through unchecked; whether an out-of-range value yields
                    // null or an exception is decided by the implementation, and either outcome
                    // reaches the caller through the reply.
                    int channelIndex = data.readInt();
                    IBIPRChannel channel = getChannel(channelIndex);
                    reply.writeNoException();
                    if (channel != null)
                    {
                        reply.writeInt(1);
                        channel.writeToParcel(reply, 1);
                    } else
                    {
                        reply.writeInt(0);
                    }
                    return true;

                case 12:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    sendCallEnd();
                    reply.writeNoException();
                    return true;

                case 13:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    boolean accept = data.readInt() != 0;
                    // Unlike the other calls with a boolean argument, this one also returns a
                    // boolean, written as 1 or 0 after the marker.
                    boolean callResponse = sendCallResponse(accept);
                    reply.writeNoException();
                    reply.writeInt(callResponse ? 1 : 0);
                    return true;

                case 14:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    List<IBIPRChannel> channelList = getChannelList();
                    reply.writeNoException();
                    // writeTypedList writes a count and then each element behind a presence flag;
                    // a null list is written as count -1, which createTypedArrayList on the
                    // caller's side turns back into null.
                    reply.writeTypedList(channelList);
                    return true;

                case 15:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    List<IBIPRUser> userList = getUserList();
                    reply.writeNoException();
                    reply.writeTypedList(userList);
                    return true;

                case 16:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    List<IBIPRHistoryEvent> callHistoryList = getCallHistoryList();
                    reply.writeNoException();
                    reply.writeTypedList(callHistoryList);
                    return true;

                case 17:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    List<IBIPRChannel> currentChannelList = getCurrentChannelList();
                    reply.writeNoException();
                    reply.writeTypedList(currentChannelList);
                    return true;

                case 18:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    // No arguments and no result; the reply holds only the marker, yet the caller
                    // still waits until the method returns because the Proxy sends synchronously.
                    disconnect();
                    reply.writeNoException();
                    return true;

                case 19:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    IBIPRUser currentUser = getCurrentUser();
                    reply.writeNoException();
                    if (currentUser != null)
                    {
                        reply.writeInt(1);
                        currentUser.writeToParcel(reply, 1);
                    } else
                    {
                        reply.writeInt(0);
                    }
                    return true;

                case 20:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    resetMissedCallsCount();
                    reply.writeNoException();
                    return true;

                case 21:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    int joinChannelId = data.readInt();
                    joinChannel(joinChannelId);
                    reply.writeNoException();
                    return true;

                case 22:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    String serviceVersion = getServiceVersion();
                    reply.writeNoException();
                    reply.writeString(serviceVersion);
                    return true;

                case 23:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    String serviceVersionCode = getServiceVersionCode();
                    reply.writeNoException();
                    reply.writeString(serviceVersionCode);
                    return true;

                case 24:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    // Carries no arguments and no result; whatever the implementation does, the
                    // caller sees only normal completion or an exception from readException.
                    controledCrash();
                    reply.writeNoException();
                    return true;

                case 25:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    boolean individualCallActive = IsIndividualCallActive();
                    reply.writeNoException();
                    reply.writeInt(individualCallActive ? 1 : 0);
                    return true;

                case 26:
                    data.enforceInterface("bipr.client.service.IBIPRService");
                    boolean mute = data.readInt() != 0;
                    setOutputMutted(mute);
                    reply.writeNoException();
                    return true;
                }
            // Reached only from the default branch, since every listed case returns before it.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation around the remote binder. Each method obtains two parcels,
         * writes the token and arguments, sends a synchronous transaction, and reads the reply in
         * the order the matching onTransact case wrote it.
         */
        private static class Proxy implements IBIPRService
        {
            /**
             * Binder of the service; every method sends its request through this object's
             * transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Reports the same name that the Stub attached; this method is not part of
             * IBIPRService itself.
             */
            public String getInterfaceDescriptor()
            {
                return "bipr.client.service.IBIPRService";
            }

            @Override
            public boolean IsIndividualCallActive()
                throws RemoteException
            {
                // Parcels come from a pool through obtain and go back through recycle in finally,
                // so they are returned even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    // Flags 0 makes the call synchronous: the calling thread waits for the
                    // service's reply, so a call from a UI thread stalls it for the whole round
                    // trip.
                    mRemote.transact(25, _data, _reply, 0);
                    // readException rethrows an exception that the service side recorded in the
                    // reply, or else consumes the no-exception marker so that the result int is
                    // read next.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result != 0;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void SOSCall(boolean enable)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    // Encodes true as 1 and false as 0, which the Stub decodes with a nonzero
                    // test.
                    int _tmp = enable ? 1 : 0;
                    _data.writeInt(_tmp);
                    mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void controledCrash()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(24, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnect()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(18, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<IBIPRHistoryEvent> getCallHistoryList()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.List<IBIPRHistoryEvent> _result = null;
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(16, _data, _reply, 0);
                    _reply.readException();
                    // createTypedArrayList uses the CREATOR to rebuild each element and returns
                    // null when the service sent a null list, so callers should handle null as
                    // well as an empty list.
                    _result = _reply.createTypedArrayList(IBIPRHistoryEvent.CREATOR);
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                // If transact or readException throws, the exception propagates and this return is
                // skipped, so a null here means only that the service sent a null list.
                return _result;
            }

            @Override
            public IBIPRChannel getChannel(int index)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBIPRChannel _result = null;
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    _data.writeInt(index);
                    mRemote.transact(11, _data, _reply, 0);
                    _reply.readException();
                    // Presence flag written by the Stub: 0 means the implementation returned null,
                    // and the channel is parsed only when the flag is nonzero.
                    int _tmp = _reply.readInt();
                    if (_tmp != 0)
                    {
                        // CREATOR has to read fields in the same order that
                        // IBIPRChannel.writeToParcel wrote them on the service side.
                        _result = IBIPRChannel.CREATOR.createFromParcel(_reply);
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<IBIPRChannel> getChannelList()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.List<IBIPRChannel> _result = null;
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(14, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(IBIPRChannel.CREATOR);
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getConnectionState()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    // The connection state crosses as a raw int, and this layer does not interpret
                    // it.
                    int _result = _reply.readInt();
                    return _result;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<IBIPRChannel> getCurrentChannelList()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.List<IBIPRChannel> _result = null;
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(17, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(IBIPRChannel.CREATOR);
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public IBIPRUser getCurrentUser()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBIPRUser _result = null;
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(19, _data, _reply, 0);
                    _reply.readException();
                    int _tmp = _reply.readInt();
                    if (_tmp != 0)
                    {
                        _result = IBIPRUser.CREATOR.createFromParcel(_reply);
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getError()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getServiceVersion()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(22, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getServiceVersionCode()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(23, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBIPRUser getUser(int index)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBIPRUser _result = null;
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    // The index goes right after the token, where the Stub's readInt expects it.
                    _data.writeInt(index);
                    mRemote.transact(9, _data, _reply, 0);
                    _reply.readException();
                    int _tmp = _reply.readInt();
                    if (_tmp != 0)
                    {
                        // Parsed only behind a nonzero flag, so a service that returns no user
                        // gives the caller null instead of an exception.
                        _result = IBIPRUser.CREATOR.createFromParcel(_reply);
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public IBIPRUser getUserById(int id)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBIPRUser _result = null;
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    _data.writeInt(id);
                    mRemote.transact(10, _data, _reply, 0);
                    _reply.readException();
                    int _tmp = _reply.readInt();
                    if (_tmp != 0)
                    {
                        _result = IBIPRUser.CREATOR.createFromParcel(_reply);
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<IBIPRUser> getUserList()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.List<IBIPRUser> _result = null;
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(15, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(IBIPRUser.CREATOR);
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void individualCall(String user, int channelId)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    // User string first and channel id second, the order in which the
                    // individualCall case of onTransact reads them.
                    _data.writeString(user);
                    _data.writeInt(channelId);
                    mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void joinChannel(int channelId)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    _data.writeInt(channelId);
                    mRemote.transact(21, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallBack(IBIPRServiceResult cb)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    IBinder _tmp;
                    // A null callback is sent as a null binder rather than rejected here; the
                    // service's implementation decides how to treat it.
                    if (cb != null)
                    {
                        _tmp = cb.asBinder();
                    } else
                    {
                        _tmp = null;
                    }
                    // writeStrongBinder passes a reference to the callback's binder, through which
                    // the service can later call into this process.
                    _data.writeStrongBinder(_tmp);
                    mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resetMissedCallsCount()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(20, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean sendCallResponse(boolean accept)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    int _tmp = accept ? 1 : 0;
                    _data.writeInt(_tmp);
                    mRemote.transact(13, _data, _reply, 0);
                    _reply.readException();
                    // Nonzero means true; the Stub writes 1 or 0 after the marker.
                    int _result = _reply.readInt();
                    return _result != 0;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendCallEnd()
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    mRemote.transact(12, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendPttRequest(boolean request)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    int _tmp = request ? 1 : 0;
                    _data.writeInt(_tmp);
                    mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setOutputMutted(boolean mute)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    int _tmp = mute ? 1 : 0;
                    _data.writeInt(_tmp);
                    mRemote.transact(26, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setupCall(List<String> userNames, int channelId)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    // writeStringList writes the count and each string, or -1 for a null list,
                    // which the Stub's createStringArrayList turns back into the list or null.
                    _data.writeStringList(userNames);
                    _data.writeInt(channelId);
                    mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallBack(IBIPRServiceResult cb)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("bipr.client.service.IBIPRService");
                    IBinder _tmp;
                    // The callback's binder is sent the same way as in registerCallBack, so within
                    // the service process both calls refer to the same remote binder object.
                    if (cb != null)
                    {
                        _tmp = cb.asBinder();
                    } else
                    {
                        _tmp = null;
                    }
                    _data.writeStrongBinder(_tmp);
                    mRemote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

    /**
     * Each method declared below needs a transaction code, an onTransact case and a Proxy method
     * that agree on argument order and result framing.
     */
    public abstract boolean IsIndividualCallActive()
        throws RemoteException;

    public abstract void SOSCall(boolean flag)
        throws RemoteException;

    public abstract void controledCrash()
        throws RemoteException;

    public abstract void disconnect()
        throws RemoteException;

    /**
     * List results may arrive null as well as empty, depending on what the implementation returns.
     */
    public abstract List<IBIPRHistoryEvent> getCallHistoryList()
        throws RemoteException;

    /**
     * This method and the user lookups may yield null, which is carried across by the presence
     * flag.
     */
    public abstract IBIPRChannel getChannel(int i)
        throws RemoteException;

    public abstract List<IBIPRChannel> getChannelList()
        throws RemoteException;

    public abstract int getConnectionState()
        throws RemoteException;

    public abstract List<IBIPRChannel> getCurrentChannelList()
        throws RemoteException;

    public abstract IBIPRUser getCurrentUser()
        throws RemoteException;

    public abstract String getError()
        throws RemoteException;

    public abstract String getServiceVersion()
        throws RemoteException;

    public abstract String getServiceVersionCode()
        throws RemoteException;

    public abstract IBIPRUser getUser(int i)
        throws RemoteException;

    public abstract IBIPRUser getUserById(int i)
        throws RemoteException;

    public abstract List<IBIPRUser> getUserList()
        throws RemoteException;

    public abstract void individualCall(String s, int i)
        throws RemoteException;

    public abstract void joinChannel(int i)
        throws RemoteException;

    public abstract void registerCallBack(IBIPRServiceResult ibiprserviceresult)
        throws RemoteException;

    public abstract void resetMissedCallsCount()
        throws RemoteException;

    public abstract void sendCallEnd()
        throws RemoteException;

    /**
     * The only method that both takes and returns a boolean; each direction is encoded as int 1 or
     * 0.
     */
    public abstract boolean sendCallResponse(boolean flag)
        throws RemoteException;

    public abstract void sendPttRequest(boolean flag)
        throws RemoteException;

    public abstract void setOutputMutted(boolean flag)
        throws RemoteException;

    /**
     * The list of names and the channel id are sent in this order, and a null list reaches the
     * implementation as null.
     */
    public abstract void setupCall(List<String> list, int i)
        throws RemoteException;

    /**
     * Takes a callback in the same binder form as registerCallBack, and a null callback is allowed
     * through as a null binder.
     */
    public abstract void unregisterCallBack(IBIPRServiceResult ibiprserviceresult)
        throws RemoteException;
}
