package com.google.ar.core.exceptions;

/**
 * Stand-in for ARCore's exception telling that this device does not support AR.
 */
public class UnavailableDeviceNotCompatibleException extends Exception {

    public UnavailableDeviceNotCompatibleException() {
        super("This device does not support AR");
    }
}
