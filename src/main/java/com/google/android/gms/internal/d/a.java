/*
 * Serves incoming Binder calls. The constructor registers this object under the given descriptor.
 * onTransact passes codes above LAST_CALL_TRANSACTION to Binder, checks the interface token for
 * all other codes, then offers unhandled calls to the overridable a().
 */
package com.google.android.gms.internal.d;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class a extends Binder implements IInterface {
    private static n a = null;

    /**
     * Returns false by default, so a user call code counts as unhandled unless a subclass
     * overrides this hook.
     */
    protected boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    protected a(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = false;
        // Codes above the last user transaction code are left to Binder itself
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            // enforceInterface throws a SecurityException when the token at the start of data does
            // not match this descriptor, so a() is not reached in that case.
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        return handled || this.a(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
