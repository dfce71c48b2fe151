/*
 * Tests of LinearInterpolation and MediaAudioResampler.reSample on hand-built PCM. They check that
 * the output length scales by the rate ratio, that channels are duplicated or averaged, and that
 * 8-bit input stays one byte a sample. 16-bit output is turned back into shorts by the helper
 * below.
 */
package com.priralin.sdk.recording.utils;

import org.junit.Test;

import static org.junit.Assert.*;

public class MediaAudioResamplerTest {

    /**
     * Reads little-endian 16-bit PCM by masking the low byte to unsigned and shifting the signed
     * high byte by 8. For example, 0xE8,0x03 gives 1000 and 0x30,0xF8 gives -2048|48 = -2000. An
     * odd trailing byte is dropped by the integer division.
     */
    private static short[] shorts(byte[] pcm16) {
        short[] samples = new short[pcm16.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm16[2 * i] & 0xFF) | (pcm16[2 * i + 1] << 8));
        }
        return samples;
    }

    @Test
    public void linearInterpolationStretchesAndShrinksByTheRateRatio() {
        short[] same = {1, 2, 3};
        // With equal rates the very same array instance comes back, not a copy, as assertSame
        // checks.
        assertSame(same, new LinearInterpolation().interpolate(44100, 44100, same));
        // Upsampling fills in the midpoints and repeats the last sample at the end.
        assertArrayEquals(new short[]{0, 50, 100, 100}, new LinearInterpolation().interpolate(1, 2, new short[]{0, 100}));
        // Halving the rate from 4 to 2 keeps every second sample: four samples in, two out.
        assertArrayEquals(new short[]{0, 20}, new LinearInterpolation().interpolate(4, 2, new short[]{0, 10, 20, 30}));
    }

    @Test
    public void resamplesMono16BitPcmTo44100StereoLittleEndian() {
        // 0, 1000, -2000 as 16-bit little-endian mono at 22050 Hz.
        byte[] mono = {0, 0, (byte) 0xE8, 0x03, 0x30, (byte) 0xF8};
        // Three mono samples at 22050 Hz become six at 44100 Hz. Each is written to both left and
        // right, giving twelve shorts, with midpoints 500 and -500 and the last sample repeated.
        byte[] stereo = new MediaAudioResampler().reSample(mono, 16, 22050, 44100, 1, 2);
        assertArrayEquals(new short[]{0, 0, 500, 500, 1000, 1000, -500, -500, -2000, -2000, -2000, -2000}, shorts(stereo));

        // 8-bit PCM keeps one byte a sample; same channel count adds none.
        assertArrayEquals(new byte[]{10, 15, 20, 20}, new MediaAudioResampler().reSample(new byte[]{10, 20}, 8, 1, 2, 1, 1));
    }

    @Test
    public void resamplesEachStereoChannelOnItsOwnAndAveragesThemForMono() {
        // 441 stereo frames at 44100 Hz, left 1000 and right -2000, become 160 frames at 16000 Hz.
        byte[] pcm = new byte[441 * 4];
        for (int i = 0; i < pcm.length; i += 4) {
            pcm[i] = (byte) 0xE8;
            pcm[i + 1] = 0x03;
            pcm[i + 2] = 0x30;
            pcm[i + 3] = (byte) 0xF8;
        }
        // 441 frames times 16000/44100 gives 160 frames, which makes 320 interleaved shorts with
        // left and right kept apart.
        short[] stereo = shorts(new MediaAudioResampler().reSample(pcm, 16, 44100, 16000, 2, 2));
        assertEquals(320, stereo.length);
        for (int i = 0; i < stereo.length; i++) assertEquals(i % 2 == 0 ? 1000 : -2000, stereo[i]);
        // Averaging 1000 and -2000 for mono output gives -500 in each of the 160 frames.
        short[] mono = shorts(new MediaAudioResampler().reSample(pcm, 16, 44100, 16000, 2, 1));
        assertEquals(160, mono.length);
        for (short sample : mono) assertEquals(-500, sample);
    }
}
