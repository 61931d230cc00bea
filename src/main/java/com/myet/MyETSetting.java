package com.myet;

/**
 * The audio format that ETRecorder records and PCMReader reads: mono, 22050 Hz, 16-bit.
 */
public class MyETSetting {
    public static final int FileSampleRate = 22050;
    public static final int Channel = 1;
    public static final int WavBitPerSample = 16;
}
