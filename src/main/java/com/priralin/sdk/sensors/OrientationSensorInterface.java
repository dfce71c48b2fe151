/*
 * Callback that receives OrientationHelper's 16-element rotation matrix on each update.
 */
package com.priralin.sdk.sensors;

public interface OrientationSensorInterface {
    void onDeviceMotionChanged (float[] rotationMatrix);
}
