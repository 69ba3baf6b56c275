/*
 * Queued call that unlocks one achievement; it inherits failure handling from c, which turns a
 * failed Status into a b result.
 */
package com.google.android.gms.internal.d;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class y extends c {
    private final String a;
    y(x impl, String name, GoogleApiClient client, String achievementId) {
        super(name, client);
        this.a = achievementId;
    }

    /**
     * Casts the client to games.internal.v and calls a() with null as the first argument and the
     * stored achievement id.
     */
    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        ((com.google.android.gms.games.internal.v) client).a(null, this.a);
    }
}
