/*
 * Empty interface with no members; a.java declares a static field of this type.
 */
package com.google.android.gms.internal.d;

public interface n {
}
