/*
 * Stand-in for the Helpshift SDK's AuthenticationFailureReason: the reason type of
 * Support.Delegate.authenticationFailed. The stand-in authenticates no users, so it never reports
 * a failure and the type has no values.
 */
package com.helpshift.delegate;

public enum AuthenticationFailureReason {
}
