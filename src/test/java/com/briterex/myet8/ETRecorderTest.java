/*
 * Drives ETRecorder under Robolectric, with the shadowed microphone fed by MicFeed, and checks how
 * a recording ends, which state it reports, what it keeps and stores, and how it plays back. setUp
 * gives every test a device with a microphone and the record-audio permission, and tests that need
 * something else change it themselves. A recording test calls StartRecord before counting down
 * mic.started, so no read returns samples before the recorder is running, and it then joins the
 * recording thread through awaitEnd. Tests that inspect a recording partway through give MicFeed a
 * pause point and wait on its paused latch before counting down resumed.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ETRecorderTest {
    /**
     * Samples in one second at the 22050 Hz rate, used to size tones, silences and expected
     * counts.
     */
    private static final int SECOND = 22050;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this feature SetContext shows the buy-microphone dialog instead, as the last
        // test checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Opens the feed's started latch only after StartRecord returns, so the recorder's first read
     * blocks until the recorder is set up.
     */
    private ETRecorder startRecording(MicFeed mic) {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        recorder.SetContext(app);
        recorder.StartRecord();
        mic.started.countDown();
        return recorder;
    }

    /**
     * Waits at most 20 s for the recording thread and then fails if it is still alive, so a
     * recording that never ends fails the test instead of hanging it.
     */
    private static void awaitEnd(ETRecorder recorder) throws InterruptedException {
        recorder.m_hAutoRecordThread.join(20000);
        assertFalse(recorder.m_hAutoRecordThread.isAlive());
    }

    @Test
    public void utteranceBetweenSilencesEndsByItself() throws Exception {
        // One second of silence, then a two-second tone of amplitude 1000; the feed pauses on the
        // first read after 2 s of samples, which is in the middle of the tone.
        MicFeed mic = new MicFeed(MicFeed.tone(SECOND, 2 * SECOND, 1000), 2 * SECOND);
        ETRecorder recorder = startRecording(mic);
        // While the feed is paused in the middle of the tone, the recorder must report RECORDING.
        assertTrue(mic.paused.await(10, TimeUnit.SECONDS));
        assertEquals(ETRecorder.RECORD_STATUS_RECORDING, recorder.GetAutoRecState());
        mic.resumed.countDown();
        awaitEnd(recorder);

        assertEquals(ETRecorder.RECORD_STATUS_COMPLETE, recorder.GetAutoRecState());
        // The tone has exactly 44100 samples of magnitude 1000 and silence is all zeros, so this
        // count shows that every tone sample was kept exactly once.
        assertEquals(2 * SECOND, MicFeed.countOf(recorder.GetRecordedDataShort(), 1000));
    }

    @Test
    public void pauseFollowsMaxPauseTime() throws Exception {
        // A one-second tone from the first sample, then silence for as long as the recorder keeps
        // reading.
        MicFeed mic = new MicFeed(MicFeed.tone(0, SECOND, 1000));
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        recorder.SetContext(app);
        recorder.maxPauseTime = 1000;
        recorder.StartRecord();
        mic.started.countDown();
        awaitEnd(recorder);

        // 1200 ms of silence, and less than one more read
        int silence = mic.read - SECOND;
        assertTrue(silence >= SECOND * 12 / 10);
        // The upper bound allows one extra read of m_sReadBuf.length samples, because MicFeed
        // counts whole reads.
        assertTrue(silence < SECOND * 12 / 10 + recorder.m_sReadBuf.length);
    }

    @Test
    public void silenceAloneEndsAfterMaxSilentTime() throws Exception {
        // An empty sample array makes every read return only zeros.
        MicFeed mic = new MicFeed(new short[0]);
        ETRecorder recorder = startRecording(mic);
        awaitEnd(recorder);

        assertEquals(ETRecorder.RECORD_STATUS_COMPLETE, recorder.GetAutoRecState());
        // 10 s of silence, the same as RecordingStateMachine's default maxSlientTime of 10000 ms;
        // the upper bound again allows one extra read.
        assertTrue(mic.read >= 10 * SECOND);
        assertTrue(mic.read < 10 * SECOND + recorder.m_sReadBuf.length);
    }

    @Test
    public void endlessLoudSoundIsNoisyBackgroundThenComplete() throws Exception {
        // 30 s of tone from the first sample, with no quiet stretch anywhere in it.
        MicFeed mic = new MicFeed(MicFeed.tone(0, 30 * SECOND, 1000));
        ETRecorder recorder = startRecording(mic);
        awaitEnd(recorder);

        assertEquals(ETRecorder.RECORD_STATUS_DETECT_BACKGROUND_NOISY, recorder.GetAutoRecState());
        // the noisy state is shown for 3 s
        recorder.m_timeToShowBackgroundNoisyIcon = new Date(System.currentTimeMillis() - 3100);
        // Backdating m_timeToShowBackgroundNoisyIcon by 3100 ms puts it past those 3 s, so the
        // next query gives COMPLETE without the test having to wait.
        assertEquals(ETRecorder.RECORD_STATUS_COMPLETE, recorder.GetAutoRecState());
    }

    @Test
    public void stopRecordEndsThreadAndStoresRefittedFactor() throws Exception {
        // Half a second of silence, then a 10 s tone of amplitude 2000; the feed pauses after one
        // second, inside the tone, so StopRecord comes in the middle of the utterance.
        MicFeed mic = new MicFeed(MicFeed.tone(SECOND / 2, 10 * SECOND, 2000), SECOND);
        ETRecorder recorder = startRecording(mic);
        assertTrue(mic.paused.await(10, TimeUnit.SECONDS));
        // resumed is counted down only after this call, so the stop is requested while the thread
        // is blocked in a read.
        recorder.StopRecord();
        mic.resumed.countDown();
        awaitEnd(recorder);

        assertEquals(ETRecorder.RECORD_STATUS_COMPLETE, recorder.GetAutoRecState());
        // peak 2000 gives 24000 / 2000
        assertEquals("12.0", MyETSharedPreferences.GetPreference(
                app.getString(R.string.sharedpref_pre_amplifier_factor), app));
        // A fresh recorder on the same context loads the stored 12, so the factor carries over to
        // the next session.
        ETRecorder next = new ETRecorder(MediaRecorder.AudioSource.MIC);
        next.SetContext(app);
        assertEquals(12f, next.mPreAmplifyFactor, 0f);
    }

    @Test
    public void releaseWaitsForTheRecordingThread() throws Exception {
        // The feed pauses after half a second, which leaves the recording thread blocked inside a
        // read.
        MicFeed mic = new MicFeed(MicFeed.tone(0, SECOND, 1000), SECOND / 2);
        ETRecorder recorder = startRecording(mic);
        assertTrue(mic.paused.await(10, TimeUnit.SECONDS));
        // ReleaseAudioRec runs on its own thread so that the test can watch it block.
        Thread release = new Thread(recorder::ReleaseAudioRec);
        release.start();
        // the recording thread is inside a read
        release.join(500);
        // After 500 ms the release call has still not returned, because it waits for the blocked
        // recording thread.
        assertTrue(release.isAlive());
        mic.resumed.countDown();
        // Once reads resume, the recording thread can end and the release can finish.
        release.join(20000);

        assertFalse(recorder.m_hAutoRecordThread.isAlive());
        assertEquals(ETRecorder.RECORD_STATUS_COMPLETE, recorder.GetAutoRecState());
        // 0 is AudioRecord.STATE_UNINITIALIZED, which is expected after release.
        assertEquals(0, recorder.getAudioRecordState());
    }

    @Test
    public void readErrorEndsRecordingWithNoMicAlert() throws Exception {
        // This test builds no MicFeed, so the only source is this one, and each of its reads
        // returns ERROR_DEAD_OBJECT.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        recorder.SetContext(app);
        // StartRecord still reports success; the error shows only once the thread reads.
        assertTrue(recorder.StartRecord());
        awaitEnd(recorder);
        // Idling the main looper runs its queued work, so a dialog posted to the main thread is
        // shown before the test looks it up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ETRecorder.RECORD_STATUS_COMPLETE, recorder.GetAutoRecState());
        assertEquals(app.getString(R.string.alert_no_mic),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void recorderThatCannotBeMadeIsNoStart() {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        recorder.SetContext(app);
        // Forcing the minimum buffer size to 0 after SetContext gives a recorder that cannot be
        // started.
        recorder.m_nMinBufSize = 0;
        assertFalse(recorder.StartRecord());
        assertNull(recorder.m_hAutoRecordThread);
    }

    @Test
    public void preAmpFactorDefaultsTo24AndStoresTheGivenOne() {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        recorder.SetContext(app);
        // Robolectric starts each test with empty preferences, so the 24 here comes from no stored
        // factor and not from the 12 stored by another test.
        assertEquals(24f, recorder.mPreAmplifyFactor, 0f);
        recorder.SetPreferencePreAmplifierFactor(5f);
        assertEquals(5f, recorder.LoadPreferencePreAmplifierFactor(), 0f);
    }

    @Test
    public void volumeMeterSeesFirstSample() {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        // 16384 / 32768 = 0.5, which is the volume expected from a read whose first sample is its
        // only nonzero one.
        recorder.SaveTempRecordedData(new short[] {16384, 0, 0}, 3);
        assertEquals(0.5, recorder.GetCurrentVolume().getRecordedVolume(), 0.001);
    }

    @Test
    public void autoRecStateFollowsVolume() {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        // The status and start time are set directly, so no recording thread runs in this test.
        recorder.m_nRecordingStatus = ETRecorder.RECORD_STATUS_RECORDING;
        recorder.m_timeToStartRecord = new Date();
        // Three reads that differ only in their peak: 26000, 16000 and 1000.
        short[] loud = {0, 26000};
        short[] normal = {0, 16000};
        short[] quiet = {0, 1000};

        recorder.SaveTempRecordedData(loud, 2);
        assertEquals(ETRecorder.RECORD_STATUS_NOISY, recorder.GetAutoRecState());
        // quiet after noisy drops back to recording
        recorder.SaveTempRecordedData(quiet, 2);
        assertEquals(ETRecorder.RECORD_STATUS_RECORDING, recorder.GetAutoRecState());
        // silence only in the last second of each 4 s
        recorder.m_timeToStartRecord = new Date(System.currentTimeMillis() - 3500);
        // 3500 ms lies between 3000 and 4000, in the silent last second of the first 4 s window.
        assertEquals(ETRecorder.RECORD_STATUS_SILENCE, recorder.GetAutoRecState());
        // loud does not replace silence
        recorder.SaveTempRecordedData(loud, 2);
        assertEquals(ETRecorder.RECORD_STATUS_SILENCE, recorder.GetAutoRecState());
        recorder.SaveTempRecordedData(normal, 2);
        assertEquals(ETRecorder.RECORD_STATUS_RECORDING, recorder.GetAutoRecState());
        // The normal read also marks the recording valid, while GetAutoRecState still shows
        // RECORDING.
        assertEquals(ETRecorder.RECORD_STATUS_RECORDING_VALID, recorder.m_nRecordingStatus);
    }

    @Test
    public void recordingIsHandedOut() {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        // 660 samples are three frames of 220, each starting with a peak of 13107, which is enough
        // frames for normalizing.
        short[] samples = new short[660];
        for (int i = 0; i < 660; i += 220) {
            samples[i] = 13107;
        }
        // The factor 26213.6 / 13107 is about 1.99997, so -1000 scales to -1999.97, which is cut
        // toward zero to -1999.
        samples[1] = -1000;
        recorder.FakeRecordedData(samples);

        assertArrayEquals(samples, recorder.GetRecordedDataShort());
        assertEquals(660, recorder.GetNumOfSamples());
        byte[] bytes = recorder.GetRecordedData();
        // Two bytes per sample: 660 × 2 = 1320.
        assertEquals(1320, bytes.length);
        // normalized by 26213.6 / 13107 to 26213 (0x6665), little-endian; -1999 is 0xF831
        assertEquals((byte) 0x65, bytes[0]);
        assertEquals((byte) 0x66, bytes[1]);
        assertEquals((byte) 0x31, bytes[2]);
        assertEquals((byte) 0xF8, bytes[3]);
        // normalizing leaves the recording as it was
        assertEquals(13107, recorder.GetRecordedSamples()[0]);

        recorder.ClearBuffer();
        assertEquals(0, recorder.GetNumOfSamples());
    }

    @Test
    public void fewerThanThreeFramesAreNotNormalized() {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        // Two frames of 220 samples, one frame short of the three that normalizing needs.
        short[] samples = new short[440];
        samples[0] = 1000;
        samples[220] = -1000;
        recorder.NormalizeAudioVolume(samples, 440);
        assertEquals(1000, samples[0]);
        assertEquals(-1000, samples[220]);
    }

    @Test
    public void oldDataIsTrimmedToOneSecondBeforeUtterance() {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        short[] first = new short[20000];
        short[] second = new short[20000];
        short[] third = new short[100];
        // Marks index 40000 - 22050 = 17950, the first sample of the newest second once 40000
        // samples are held.
        first[40000 - SECOND] = 7;
        recorder.SaveTempRecordedData(first, 20000);
        recorder.SaveTempRecordedData(second, 20000);
        assertEquals(40000, recorder.GetNumOfSamples());
        // This read first trims the 40000 samples to the newest 22050, which moves index 17950 to
        // 0, and then appends its 100 samples: 22150.
        recorder.SaveTempRecordedData(third, 100);

        // the newest second, moved to the front, then the new read
        assertEquals(SECOND + 100, recorder.GetNumOfSamples());
        assertEquals(7, recorder.GetRecordedSamples()[0]);

        // Once an utterance has begun nothing is trimmed, so the count grows to 22150 + 20000 =
        // 42150.
        recorder.bUtteranceBegan = true;
        recorder.SaveTempRecordedData(first, 20000);
        assertEquals(SECOND + 20100, recorder.GetNumOfSamples());
    }

    @Test
    public void savesRecordingAndPlaysItBack() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack so that playback can be compared with the
        // file.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        MicFeed mic = new MicFeed(MicFeed.tone(SECOND, SECOND, 1000));
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        recorder.SetContext(app);
        // The sentence index names the file, so index 3 gives MyETAutoRecord3.wav in the cache
        // directory.
        recorder.SetSentenceIndex(3);
        recorder.StartRecord();
        mic.started.countDown();
        awaitEnd(recorder);

        File file = new File(app.getCacheDir(), "MyETAutoRecord3.wav");
        // A 44-byte WAV header plus two bytes for each recorded sample.
        assertEquals(44 + 2 * recorder.GetNumOfSamples(), file.length());
        assertEquals(recorder.GetNumOfSamples(), new PCMReader(file.getPath()).GetShortLength());
        recorder.PlaybackRecordedFile();
        // The whole file, header included, is played back exactly as written.
        assertArrayEquals(Files.readAllBytes(file.toPath()), played.toByteArray());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, recorder.pcmTrack.getPlayState());
    }

    @Test
    public void noSentenceIndexPlaysNothing() {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        recorder.SetContext(app);
        recorder.PlaybackRecordedFile();
        assertNull(recorder.pcmTrack);
    }

    @Test
    public void playsPcmBytesAndFollowsControls() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        assertEquals(0, recorder.getAudioRecordState());

        // 44100 bytes are 22050 16-bit samples, or one second at 22050 Hz, so the returned length
        // is 1000 ms.
        assertEquals(1000, recorder.PlayPCMBytes(new byte[44100]));
        assertEquals(44100, played.size());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, recorder.pcmTrack.getPlayState());
        recorder.PausePlay();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, recorder.pcmTrack.getPlayState());
        recorder.ResumePlay();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, recorder.pcmTrack.getPlayState());
        // PlayOrPause toggles: from playing it pauses, and from paused it plays again.
        recorder.PlayOrPause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, recorder.pcmTrack.getPlayState());
        recorder.PlayOrPause();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, recorder.pcmTrack.getPlayState());
        recorder.StopPlay();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, recorder.pcmTrack.getPlayState());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, recorder.getAudioPlayerState());
        // With null input, -1 is returned in place of a length.
        assertEquals(-1, recorder.PlayPCMBytes(null));
    }

    /**
     * A shadow whose short-array write reports that every requested sample was written.
     */
    @Implements(AudioTrack.class)
    public static class ShadowShortAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            return size;
        }
    }

    @Test
    @Config(shadows = ShadowShortAudioTrack.class)
    public void playsShortArrayForItsFullLength() {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        // 22050 samples at 22050 Hz play as 1000 ms.
        assertEquals(1000, recorder.PlayPCMShortArray(new short[SECOND]));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, recorder.getAudioPlayerState());
    }

    @Test
    public void debugDumpsLogWhatTheyAreGiven() {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        recorder.DumpBuffer100(new short[] {1, -2}, 2, "msg");
        assertEquals("msg: 1, -2, ", ShadowLog.getLogsForTag("DumpBuffer100").get(0).msg);
        recorder.FakeRecordedData(new short[] {5});
        recorder.DumpTempBuffer();
        assertEquals("i = 0, byte = 5", ShadowLog.getLogsForTag("DumpTempBuffer").get(0).msg);
        recorder.DebugDump120Bytes(new byte[] {1, 2});
        assertTrue(ShadowLog.getLogsForTag("DebugDump120Bytes").get(0).msg.startsWith("\n1 2 \n"));
    }

    @Test
    public void noMicAlertIsShownOnMainThread() throws Exception {
        // The latest dialog must be the no-mic alert, so it has to come after the buy-mic dialog
        // that SetContext shows when there is no microphone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        ETRecorder recorder = startRecording(new MicFeed(new short[0]));
        awaitEnd(recorder);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.alert_no_mic),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void missingMicrophoneShowsBuyMicDialog() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        recorder.SetContext(app);

        // SetContext alone shows this dialog, without any call to StartRecord.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.alert_buy_mic), shadowOf(dialog).getMessage());
        // The dialog's view is an ImageView that holds the QR code drawable.
        assertNotNull(((ImageView) shadowOf(dialog).getView()).getDrawable());
    }
}
