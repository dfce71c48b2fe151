/*
 * Turns game-rotation-vector sensor readings into a 16-element rotation matrix and hands each one
 * to an OrientationSensorInterface callback. The constructor looks up the sensor once. start
 * registers the inner listener and stop unregisters it, and both do nothing on a device without
 * that sensor, which deviceSupports360Experiences reports. Each reading is converted and remapped
 * with the X and Y axes kept as they are; the remapped copy is delivered, or the raw matrix if
 * remapping fails.
 */
package com.priralin.sdk.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Arrays;

public class OrientationHelper {

    private final Sensor orientationSensor;
    private final SensorManager sensorManager;
    private final PhoneOrientationListener phoneOrientationListener;

    /**
     * Overwritten on every sensor event and may itself be passed to the callback, so a receiver
     * that keeps the array must copy it.
     */
    private float[] phoneInWorldSpaceMatrix = new float[16];
    private OrientationSensorInterface sensorListener;


    public OrientationHelper(Context context, OrientationSensorInterface sensorListener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        phoneOrientationListener = new PhoneOrientationListener();
        this.sensorListener = sensorListener;
    }

    public void start() {
        if (orientationSensor != null)
            sensorManager.registerListener(phoneOrientationListener, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public boolean deviceSupports360Experiences() {
        return orientationSensor != null;
    }

    public void stop() {
        if (orientationSensor != null) {
            sensorManager.unregisterListener(phoneOrientationListener);
        }
    }

    private class PhoneOrientationListener implements  SensorEventListener {
        float[] adjustedRotationMatrix = new float[16];


        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {

                SensorManager.getRotationMatrixFromVector(phoneInWorldSpaceMatrix, event.values);

                // Cleared before each remap because this one array is reused for every event.
                Arrays.fill(adjustedRotationMatrix, 0);

                if (SensorManager.remapCoordinateSystem(phoneInWorldSpaceMatrix,
                        SensorManager.AXIS_X, SensorManager.AXIS_Y,
                        adjustedRotationMatrix)) {

                    sensorListener.onDeviceMotionChanged(adjustedRotationMatrix);
                }
                else {

                    sensorListener.onDeviceMotionChanged(phoneInWorldSpaceMatrix);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

}
