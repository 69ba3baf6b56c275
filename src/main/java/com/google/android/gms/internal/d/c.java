/*
 * Base for Games API calls that keeps a name string and reports a failure as a b result wrapping
 * the given Status; y subclasses it to supply the work.
 */
package com.google.android.gms.internal.d;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

abstract class c extends Games.c {
    private final String a;

    public c(String name, GoogleApiClient googleApiClient) {
        super(googleApiClient);
        this.a = name;
    }

    @Override
    public Result createFailedResult(Status status) {
        return new b(this, status);
    }
}
