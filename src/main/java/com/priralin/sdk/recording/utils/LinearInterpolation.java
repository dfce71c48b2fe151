package com.priralin.sdk.recording.utils;

public class LinearInterpolation {

    /**
     * Shorts array resampling
     * @param sampleRateInHz input sample rate
     * @param targetSampleRateInHz target sample rate
     * @param buffer the input audio buffer
     * @return the audio resampled
     */
    public short[] interpolate(int sampleRateInHz, int targetSampleRateInHz, short[] buffer) {
        // Equal rates return the input array itself, not a copy, so callers must not assume a
        // fresh buffer.
        if(sampleRateInHz == targetSampleRateInHz) return buffer;
        // Output length scales by the rate ratio; 441 samples at 44100 Hz resampled to 16000 Hz
        // gives round(0.01 * 16000) = 160 samples.
        int outputSize = Math.round(((float)buffer.length / (float)sampleRateInHz) * (float)targetSampleRateInHz);
        float sizeRatio = ((float)outputSize) / ((float)buffer.length);
        short[] output = new short[outputSize];
        for(int i = 0; i < outputSize; i++) {
            // Maps each output index back to a fractional input position; t below is the weight
            // toward the next sample.
            float value = ((float)i) / sizeRatio;
            int ia = (int)value;
            int ib = ia + 1;
            // The last positions would read past the end, so the right neighbour is clamped to the
            // final input sample.
            if(ib >= buffer.length) ib = buffer.length - 1;
            float t = value - ia;
            output[i] = (short) (buffer[ia] + (buffer[ib] - buffer[ia]) * t);

        }
        return output;
    }
}
