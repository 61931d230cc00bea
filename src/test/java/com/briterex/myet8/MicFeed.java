package com.briterex.myet8;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.CountDownLatch;

/**
 * Feeds Robolectric's microphone with the given samples, then silence. Reads wait for started;
 * from pauseAt on they wait for resumed.
 */
class MicFeed implements ShadowAudioRecord.AudioRecordSource {
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch paused = new CountDownLatch(1);
    final CountDownLatch resumed = new CountDownLatch(1);
    volatile int read;
    private final short[] samples;
    private final int pauseAt;

    MicFeed(short[] samples) {
        this(samples, Integer.MAX_VALUE);
    }

    MicFeed(short[] samples, int pauseAt) {
        this.samples = samples;
        this.pauseAt = pauseAt;
        ShadowAudioRecord.setSource(this);
    }

    /** silence, then a square wave of the given amplitude */
    static short[] tone(int silence, int length, int amplitude) {
        short[] samples = new short[silence + length];
        for (int i = 0; i < length; i++) {
            samples[silence + i] = (short) (i % 50 < 25 ? amplitude : -amplitude);
        }
        return samples;
    }

    /** how many samples have the given amplitude, such as the tone's */
    static int countOf(short[] samples, int amplitude) {
        int count = 0;
        for (short sample : samples) {
            count += Math.abs(sample) == amplitude ? 1 : 0;
        }
        return count;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
        try {
            started.await();
            if (read >= pauseAt) {
                paused.countDown();
                resumed.await();
            }
        } catch (InterruptedException e) {
            return 0;
        }
        for (int i = 0; i < size; i++) {
            data[offset + i] = read + i < samples.length ? samples[read + i] : 0;
        }
        read += size;
        return size;
    }
}
