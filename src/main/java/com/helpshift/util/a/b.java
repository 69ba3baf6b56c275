/*
 * Hands out one shared c worker, built on first use through a nested holder class.
 */
package com.helpshift.util.a;

public class b {

    public static com.helpshift.util.a.a a() {
        return a.a;
    }

    private static class a {
        static final com.helpshift.util.a.a a = new c("HS-cm-api-exec");
    }
}
