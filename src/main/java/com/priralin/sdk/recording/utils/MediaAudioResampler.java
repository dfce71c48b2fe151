package com.priralin.sdk.recording.utils;

public class MediaAudioResampler {

    /**
     * Convert byte array to short array and resample using Linear Interpolation. @see {@link LinearInterpolation}
     * @param buffer the input byte array
     * @param pcmEncoding audio encoding
     * @param sampleRate input sample rate
     * @param targetSampleRate target sample rate
     * @param iChannelCount input channel count
     * @param oChannelCount output channel count
     * @return the resample byte array
     */
    public byte[] reSample(byte[] buffer, int pcmEncoding, int sampleRate, int targetSampleRate, int iChannelCount,  int oChannelCount) {
        // Only 8- and 16-bit encodings fit the short decode; each sample is read little-endian,
        // low byte first.
        int size = buffer.length / (pcmEncoding / 8);
        short[] shortInputBuffer = new short[size];

        int byteInputIndex = 0;
        for(int shortInputIndex = 0; shortInputIndex < size; shortInputIndex ++) {
            short output = 0;
            for(int byteDecodeIndex = 0; byteDecodeIndex < (pcmEncoding/8); byteDecodeIndex++) {
                // Masking with 0xFF stops sign extension, so only the top byte of a 16-bit sample
                // carries the sign.
                output |= (buffer[byteInputIndex]&0xFF)<<(byteDecodeIndex*8);
                byteInputIndex++;
            }
            shortInputBuffer[shortInputIndex] = output;
        }
        // Each channel is resampled on its own. With fewer output than input channels, the input
        // channels of each frame are averaged into one first, so stereo becomes mono.
        int channels = Math.min(iChannelCount, oChannelCount);
        short[] shortOutputBuffer = null;
        for (int channel = 0; channel < channels; channel++) {
            short[] channelBuffer = new short[size / iChannelCount];
            for (int frame = 0; frame < channelBuffer.length; frame++) {
                int sum = 0, count = 0;
                for (int inputChannel = channel; inputChannel < iChannelCount; inputChannel += channels, count++) {
                    sum += shortInputBuffer[frame * iChannelCount + inputChannel];
                }
                channelBuffer[frame] = (short) (sum / count);
            }
            short[] channelOutputBuffer = new LinearInterpolation().interpolate(sampleRate, targetSampleRate, channelBuffer);
            if (shortOutputBuffer == null) shortOutputBuffer = new short[channelOutputBuffer.length * channels];
            for (int frame = 0; frame < channelOutputBuffer.length; frame++) {
                shortOutputBuffer[frame * channels + channel] = channelOutputBuffer[frame];
            }
        }

        byte[] outputBuffer;
        // 8-bit output keeps one byte per sample; the cast keeps only the low byte of each
        // interpolated short.
        if(pcmEncoding/8 == 1) {
            outputBuffer = new byte[shortOutputBuffer.length];
            for(int byteOuputIndex = 0; byteOuputIndex < outputBuffer.length; byteOuputIndex++) {
                outputBuffer[byteOuputIndex] = (byte)shortOutputBuffer[byteOuputIndex];
            }
        }else{
            outputBuffer = new byte[shortOutputBuffer.length*2];
            for(int shortOutputIndex = 0; shortOutputIndex < shortOutputBuffer.length; shortOutputIndex++) {
                int byteOutputIndex = shortOutputIndex*2;
                // 16-bit samples are written back little-endian, matching the decode order above.
                outputBuffer[byteOutputIndex] = (byte)(shortOutputBuffer[shortOutputIndex]&0xFF);
                outputBuffer[byteOutputIndex+1] = (byte)((shortOutputBuffer[shortOutputIndex]>>8)&0xFF);
            }
        }

        // Upmixing duplicates each two-byte sample into a left/right pair, so it assumes 16-bit
        // input and exactly one extra channel.
        if(iChannelCount<oChannelCount) {
            byte[] channelOutputPutBuffer =  new byte[outputBuffer.length*2];
            // Step 2 reads two bytes per sample and writes four, so output index is input index
            // times two.
            for(int byteOutputIndex = 0; byteOutputIndex < outputBuffer.length; byteOutputIndex+=2) {
                channelOutputPutBuffer[byteOutputIndex*2 + 0] = outputBuffer[byteOutputIndex+0];
                channelOutputPutBuffer[byteOutputIndex*2 + 1] = outputBuffer[byteOutputIndex+1];

                channelOutputPutBuffer[byteOutputIndex*2 + 2] = outputBuffer[byteOutputIndex+0];
                channelOutputPutBuffer[byteOutputIndex*2 + 3] = outputBuffer[byteOutputIndex+1];
            }
            return channelOutputPutBuffer;
        }
        return outputBuffer;
    }
}
