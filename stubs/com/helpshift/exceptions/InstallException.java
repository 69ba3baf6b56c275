/*
 * Stand-in for the Helpshift SDK's InstallException: thrown by Core.install when a credential is
 * missing.
 */
package com.helpshift.exceptions;

public class InstallException extends Exception {

    public InstallException(String message) {
        super(message);
    }
}
