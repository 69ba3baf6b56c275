/*
 * Public facade over a g instance: each method forwards to a g method and returns its result
 * unchanged. The static factories build the g through g.a with the context, or with the context
 * plus ids, app name and bundle, and then return g's a(). The facade adds no checks of its own, so
 * null and empty inputs reach g as given.
 */
package com.google.android.gms.measurement.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.internal.measurement.g;
import com.google.android.gms.measurement.internal.gf;

import java.util.List;
import java.util.Map;

@KeepForSdk
public class a {
    private final g a;

    @KeepForSdk
    public static a a(Context context) {
        return g.a( context).a();
    }

    @KeepForSdk
    public static a a(Context context, String id, String app_id, String app_name, Bundle bundle) {
        return g.a( context, id, app_id, app_name, bundle).a();
    }

    /**
     * The g passed in receives every later call.
     */
    public a(g dele) {
        this.a = dele;
    }

    @KeepForSdk
    public void a(String name, String key, Bundle bundle) {
        this.a.a( name, key, bundle);
    }

    @KeepForSdk
    public void a(String name, String key, Object value) {
        this.a.a( name, key, value);
    }

    @KeepForSdk
    public Map<String, Object> a(String name, String key, boolean flag) {
        // Returns whatever map g produces; this facade neither copies nor filters it.
        return this.a.a( name, key, flag);
    }

    @KeepForSdk
    public void a(Bundle bundle) {
        this.a.a( bundle);
    }

    @KeepForSdk
    public void b(String name, String key, Bundle bundle) {
        this.a.b( name, key, bundle);
    }

    @KeepForSdk
    public List<Bundle> a(String name, String key) {
        // This forwards to g.b, not g.a, despite the facade's name a.
        return this.a.b( name, key);
    }

    @KeepForSdk
    public String a() {
        // The getter names do not match g's: a() maps to f(), b() to g(), c() to d() and d() to
        // c().
        return this.a.f();
    }

    @KeepForSdk
    public String b() {
        return this.a.g();
    }

    @KeepForSdk
    public String c() {
        return this.a.d();
    }

    @KeepForSdk
    public String d() {
        return this.a.c();
    }

    @KeepForSdk
    public long e() {
        return this.a.e();
    }

    @KeepForSdk
    public void a(String name) {
        // The single-string methods shift too: a(name) calls g.b, b(name) calls g.c and c(name)
        // calls g.d.
        this.a.b( name);
    }

    @KeepForSdk
    public void b(String name) {
        this.a.c( name);
    }

    @KeepForSdk
    @ShowFirstParty
    public void a(a_2 listener) {
        this.a.a( listener);
    }

    @KeepForSdk
    public Bundle b(Bundle bundle) {
        // Same g.a call as c(Bundle) but with true, and this one returns g's Bundle.
        return this.a.a( bundle, true);
    }

    @KeepForSdk
    public void c(Bundle bundle) {
        // Passes false and discards any result.
        this.a.a( bundle, false);
    }

    @KeepForSdk
    public int c(String name) {
        return this.a.d( name);
    }

    @KeepForSdk
    public void a(Activity activity, String name, String className) {
        this.a.a( activity, name, className);
    }

    @KeepForSdk
    public String f() {
        return this.a.i();
    }

    public final void a(boolean enabled) {
        this.a.b(enabled);
    }

    /**
     * Listener type for a(a_2); it adds nothing to gf.
     */
    @KeepForSdk
    @ShowFirstParty
    public interface a_2 extends gf {
    }
}
