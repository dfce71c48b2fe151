package com.google.ar.core.exceptions;

/**
 * Stand-in for ARCore's exception telling that the user did not install ARCore when asked.
 */
public class UnavailableUserDeclinedInstallationException extends Exception {

    public UnavailableUserDeclinedInstallationException() {
        super("ARCore is not installed and the user did not install it");
    }
}
