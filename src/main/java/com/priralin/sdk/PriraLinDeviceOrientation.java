package com.priralin.sdk;

/**
 * Integer constants for device orientation.
 */
public class PriraLinDeviceOrientation {

    /**
     * Portrait mode. Device on vertical position.
     */
    public final static int PORTRAIT = 0;
    /**
     * Landscape mode when rotating the device to the left.
     */
    public final static int LANDSCAPE_LEFT = 1;
    /**
     * Landscape mode when rotating the device to the right.
     */
    public final static int LANDSCAPE_RIGHT = 2;

}
