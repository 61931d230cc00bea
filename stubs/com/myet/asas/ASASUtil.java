/*
 * Cuts incoming 16-bit samples into 220-sample frames and compares each frame's peak with a
 * threshold taken from the sensitivity level. Ten loud frames in a row queue utt_begin. A long
 * pause, too much silence before speech or too long an utterance queues one ending tag, and later
 * samples are then skipped until re-initialization. Each call returns at most one queued tag.
 */
package com.myet.asas;

import java.util.ArrayDeque;

/**
 * Stand-in for the native speech end-pointer, which cannot be had here. It finds the start and
 * end of one utterance in 22050 Hz, 16-bit mono samples by the peak of each 10 ms frame.
 */
public class ASASUtil {

    public enum EPTag {
        none(0),
        utt_begin(1),
        utt_end(2),
        exceed_limit(3);

        public final int value;

        EPTag(int value) {
            this.value = value;
        }
    }

    private static final int SAMPLE_RATE = 22050;
    private static final int FRAME_LENGTH = 220;
    private static final int BEGIN_FRAMES = 10;
    private static final long MAX_UTTERANCE_MS = 20000;

    private static int s_nThreshold = 4000;
    private static long s_lMaxSilentSamples;
    private static long s_lMaxPauseSamples = 200L * SAMPLE_RATE / 1000;

    private static final short[] s_saFrame = new short[FRAME_LENGTH];
    private static int s_nFrameFill;
    private static long s_lSamples;
    private static int s_nSpeechFrames;
    private static long s_lSpeechStart;
    private static long s_lLastSpeechEnd;
    private static boolean s_bBegan;
    private static boolean s_bEnded;
    private static final ArrayDeque<EPTag> s_pendingTags = new ArrayDeque<>();

    public static synchronized void ASASInitEndPointerWrap(int sensitiveLevel, int maxSilentTime) {
        s_nThreshold = 12000 / sensitiveLevel;
        s_lMaxSilentSamples = (long) maxSilentTime * SAMPLE_RATE / 1000;
        s_nFrameFill = 0;
        s_lSamples = 0;
        s_nSpeechFrames = 0;
        s_bBegan = false;
        s_bEnded = false;
        s_pendingTags.clear();
    }

    public static synchronized void SetMaxiPause(long ms) {
        s_lMaxPauseSamples = ms * SAMPLE_RATE / 1000;
    }

    public static synchronized EPTag ASASGetEPTagWarp(short[] samples, int length) {
        for (int i = 0; i < length && !s_bEnded; i++) {
            s_saFrame[s_nFrameFill++] = samples[i];
            if (s_nFrameFill == FRAME_LENGTH) {
                s_nFrameFill = 0;
                analyzeFrame();
            }
        }
        EPTag tag = s_pendingTags.poll();
        return tag != null ? tag : EPTag.none;
    }

    private static void analyzeFrame() {
        int peak = 0;
        for (short sample : s_saFrame) {
            peak = Math.max(peak, Math.abs(sample));
        }
        s_lSamples += FRAME_LENGTH;

        if (peak > s_nThreshold) {
            if (s_nSpeechFrames++ == 0 && !s_bBegan) {
                s_lSpeechStart = s_lSamples - FRAME_LENGTH;
            }
            s_lLastSpeechEnd = s_lSamples;
        } else {
            s_nSpeechFrames = 0;
        }

        EPTag tag = EPTag.none;
        if (!s_bBegan) {
            if (s_nSpeechFrames >= BEGIN_FRAMES) {
                s_bBegan = true;
                tag = EPTag.utt_begin;
            } else if (s_lSamples >= s_lMaxSilentSamples) {
                tag = EPTag.utt_end;
            }
        } else if (s_lSamples - s_lLastSpeechEnd >= s_lMaxPauseSamples) {
            tag = EPTag.utt_end;
        } else if (s_lSamples - s_lSpeechStart >= MAX_UTTERANCE_MS * SAMPLE_RATE / 1000) {
            tag = EPTag.exceed_limit;
        }

        if (tag != EPTag.none) {
            s_bEnded = tag != EPTag.utt_begin;
            s_pendingTags.add(tag);
        }
    }
}
