package com.google.android.gms.internal.d;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy that sends calls through a remote IBinder under a fixed descriptor.
 */
public class i implements IInterface {
    private final IBinder a;
    private final String b;

    protected i(IBinder remote, String descriptor) {
        this.a = remote;
        this.b = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.a;
    }

    protected final Parcel i() {
        // Callers fill this parcel after the token and pass it to a or b, which recycle it.
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.b);
        return parcel;
    }

    /**
     * Two-way call; the caller owns the returned reply and must recycle it. The request is always
     * recycled.
     */
    protected final Parcel a(int code, Parcel val) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            this.a.transact(code, val, parcel, 0);
            // Rethrows any exception the remote side wrote into the reply.
            parcel.readException();
        } catch (RuntimeException e_transact) {
            // The reply is recycled only on failure, since on success it is handed back.
            parcel.recycle();
            throw e_transact;
        } finally {
            val.recycle();
        }
        return parcel;
    }

    /**
     * Call whose reply is read only for exceptions; both parcels are always recycled.
     */
    protected final void b(int code, Parcel val) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            this.a.transact(code, val, parcel, 0);
            parcel.readException();
        } finally {
            val.recycle();
            parcel.recycle();
        }
    }
}
