/*
 * Checks PreAmplifier's frame analysis, its prediction of the next factor and its amplification,
 * using synthetic input. frames builds one 220-sample frame for each given peak. Each frame is
 * zero except at offset 100, so a frame's peak is exactly the number passed.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PreAmplifierTest {

    private static short[] frames(int... peaks) {
        short[] samples = new short[peaks.length * 220];
        for (int i = 0; i < peaks.length; i++) {
            samples[i * 220 + 100] = (short) peaks[i];
        }
        return samples;
    }

    @Test
    public void predictsFactorFromPeakAndNoise() {
        PreAmplifier preAmp = new PreAmplifier();
        // Twenty frames at the noise level of 250, then twenty-one frames at 12000.
        int[] peaks = new int[41];
        java.util.Arrays.fill(peaks, 12000);
        for (int i = 0; i < 20; i++) {
            peaks[i] = 250;
        }
        preAmp.AnalyzeFrames(frames(peaks), 41 * 220);

        assertEquals(250, preAmp.GetBackgroundNoise());
        assertEquals(12050, preAmp.GetAmplitudeOfPercentile(95));
        // 12050 / 250 = 48.2.
        assertEquals(48.2f, preAmp.GetSNR(), 0.01f);
        // the peak gives 24000 / 12000, the noise 1200 / 250: the smaller wins
        assertEquals(2.0f, preAmp.PredictNextFactor(24f), 0f);
    }

    @Test
    public void noiseFloorBoundsFactorAndEmptyInputKeepsIt() {
        PreAmplifier preAmp = new PreAmplifier();
        assertEquals(7f, preAmp.PredictNextFactor(7f), 0f);
        assertEquals(-1, preAmp.GetBackgroundNoise());

        // a peak of 500 with no noise would give 48; the noise floor of 50 gives 24
        preAmp.AnalyzeFrames(frames(500, 0, 0, 0), 4 * 220);
        assertEquals(24f, preAmp.PredictNextFactor(7f), 0f);
    }

    @Test
    public void amplifiesClipsAndKeepsSign() {
        PreAmplifier preAmp = new PreAmplifier();
        short[] out = new short[5];
        // The default factor is 24: 100 gives 2400, while 2000 would give 48000 and is clipped to
        // 32767, or to -32767 on the negative side.
        preAmp.AmplifyShorts(new short[] {100, -100, 0, 2000, -2000}, 5, out, 5);
        assertEquals(2400, out[0]);
        assertEquals(-2400, out[1]);
        assertEquals(0, out[2]);
        assertEquals(32767, out[3]);
        assertEquals(-32767, out[4]);

        // an output shorter than the input is left alone
        preAmp.AmplifyShorts(new short[] {1, 1, 1}, 3, out, 2);
        assertEquals(2400, out[0]);
    }

    @Test
    public void givenFactorIsUsed() {
        short[] out = new short[1];
        new PreAmplifier(2f).AmplifyShorts(new short[] {1000}, 1, out, 1);
        assertEquals(2000, out[0]);
    }

    @Test
    public void lastFullFrameIsAnalyzed() {
        PreAmplifier preAmp = new PreAmplifier();
        // 660 samples are exactly three frames; the third, with its peak of 12000, must be
        // analyzed to get the factor 24000 / 12000 = 2.
        preAmp.AnalyzeFrames(frames(0, 0, 12000), 660);
        assertEquals(2f, preAmp.PredictNextFactor(24f), 0f);
    }
}
