/*
 * Stand-in for the Helpshift SDK's HelpshiftUser: the user type of
 * Support.Delegate.authenticationFailed. The stand-in has no user login, so nothing is made of it.
 */
package com.helpshift;

public class HelpshiftUser {
}
