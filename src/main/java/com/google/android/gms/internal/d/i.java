/*
 * Client-side Binder proxy that keeps the remote IBinder and its interface descriptor. A call
 * first takes a parcel from i(), which already holds the descriptor token, writes its arguments,
 * then sends it with a() when a reply is needed or b() when it is not. Both send methods recycle
 * the data parcel.
 */
package com.google.android.gms.internal.d;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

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

    /**
     * Writes the interface token first, matching the enforceInterface check that a receiving stub
     * makes.
     */
    protected final Parcel i() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.b);
        return parcel;
    }

    protected final Parcel a(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes this a two-way call that waits for the reply.
            this.a.transact(code, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            reply.readException();
        } catch (RuntimeException e) {
            // The reply is recycled only on this path; when the call succeeds the caller owns the
            // returned reply and must recycle it.
            reply.recycle();
            throw e;
        } finally {
            // data is recycled in every case, so the caller must not use it after the call.
            data.recycle();
        }
        return reply;
    }

    protected final void b(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.a.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
