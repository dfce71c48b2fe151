package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit: a component handed to Fabric.with. Nothing is sent anywhere.
 */
public abstract class Kit {
}
