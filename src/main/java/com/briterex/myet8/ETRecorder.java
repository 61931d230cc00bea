/*
 * Records mono 16-bit PCM at 22050 Hz on a background thread, keeps the samples in a buffer, and
 * lets callers poll a status code and play audio back through a static AudioTrack. StartRecord
 * builds or reuses the AudioRecord and starts RecordingRunnable. That thread reads frames,
 * pre-amplifies a copy for endpoint tagging, and feeds the tags to a RecordingStateMachine until
 * the machine reports stop or StopRecord sets the terminate flag. The buffered samples are then
 * volume-normalized and written as a WAV file to the cache directory. The recording thread and the
 * polling caller share m_nRecordingStatus and the sample buffer, and SetContext must run before
 * StartRecord because the thread, the alerts and the saved pre-amp factor all use the context.
 */
package com.briterex.myet8;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.myet.MyETSetting;
import com.myet.asas.ASASUtil;
import com.myet.audio.RecordingStateMachine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

public class ETRecorder {
    /**
     * Created by InitAudioRec through StartRecord and freed by ReleaseAudioRec. Null means no
     * recorder exists, which StopRecord and getAudioRecordState treat as nothing to stop or
     * report.
     */
    protected AudioRecord audioRec = null;
    /**
     * Static-mode playback track, created on first use by checkInitAudioTrack and then reused for
     * every playback call.
     */
    AudioTrack pcmTrack;
    /**
     * Last endpoint tag returned by the endpoint analysis on the recording thread.
     */
    private ASASUtil.EPTag currentArrayTag = ASASUtil.EPTag.none;
    /**
     * Peak volume of the latest read, created on the first GetVolume call, so GetCurrentVolume
     * returns null until a frame has been processed.
     */
    RecordVolume m_recordVol;
    /**
     * Number of samples of real audio in the track, set by the play methods; getAudioPlayerState
     * reports stopped once the play head reaches it.
     */
    int playDataLen;
    MicrophoneDetect micDetect;

    /**
     * Status codes shared by the recording thread and GetAutoRecState; RECORDING_VALID is only
     * internal, since GetAutoRecState reports it as RECORDING.
     */
    public static final int RECORD_STATUS_RECORDING = 0;
    public static final int RECORD_STATUS_SILENCE = 1;
    public static final int RECORD_STATUS_NOISY = 2;
    public static final int RECORD_STATUS_COMPLETE = -1;
    public static final int RECORD_STATUS_INTERRUPT = -2;
    public static final int RECORD_STATUS_IDLE = -3;
    public static final int RECORD_STATUS_DETECT_BACKGROUND_NOISY = 3;
    public static final int RECORD_STATUS_RECORDING_VALID = 4;

    protected Context m_appContext;
    /**
     * Written both by the recording thread and by GetAutoRecState on the caller's thread; it is
     * IDLE until the thread starts and COMPLETE when the thread finishes.
     */
    protected int m_nRecordingStatus = RECORD_STATUS_IDLE;
    protected int m_nAudioSource;

    /**
     * Recording thread started by StartRecord; ReleaseAudioRec joins it before freeing the
     * recorder.
     */
    protected Thread m_hAutoRecordThread;
    /**
     * Minimum buffer size in bytes from getMinBufferSize; it is also the sample count of both read
     * buffers and the AudioRecord buffer size.
     */
    protected int m_nMinBufSize;
    protected int m_nBuffersize = 524288;

    public static final int WAV_HEADER_LENGTH = 44;

    /**
     * Samples read since the last pre-amp re-estimate; once it passes 132300 before an utterance
     * begins, the factor is recomputed and this count is reset.
     */
    protected int mInputBufferCounter;

    /**
     * Gain factor loaded from preferences in SetContext, refined by the pre-amplifier in
     * StopRecord and on the recording thread, and saved back each time.
     */
    protected float mPreAmplifyFactor;
    /**
     * m_sReadBuf receives the raw samples and is what gets saved; m_sPreAmpBuf receives the
     * amplified copy that only feeds endpoint tagging.
     */
    protected short[] m_sReadBuf;
    protected short[] m_sPreAmpBuf;
    protected PreAmplifier mPreAmp;


    /**
     * Accumulates the recording; while no utterance has begun, older data is dropped before each
     * append.
     */
    protected RecordBuffer m_rbEPTempBuffer = new RecordBuffer();
    /**
     * Turns true once the state machine enters RECORDING, which stops the old-data trimming and
     * the periodic pre-amp re-estimate; bUtteranceFound mirrors the finish flag.
     */
    Boolean bUtteranceBegan = false;
    Boolean bUtteranceFound = false;
    int nUtteranceEndCount = 0;
    /**
     * Set by the caller before StartRecord; the recording thread hands it, adjusted, to the
     * endpointer.
     */
    public long maxPauseTime = 0;
    /**
     * Start time that GetAutoRecState uses to place its silence check in a repeating 4-second
     * cycle.
     */
    Date m_timeToStartRecord;

    /**
     * Latched by GetAutoRecState the first time it sees DETECT_BACKGROUND_NOISY, with that moment
     * kept in m_timeToShowBackgroundNoisyIcon; StartRecord and the thread clear it.
     */
    Boolean m_bIsDetectBackgroundNoisy = false;
    Date m_timeToShowBackgroundNoisyIcon;

    private RecordingStateMachine stateMachine;

    /**
     * Bare file name set by SetSentenceIndex, joined with m_strCacheDirectory, which ends in a
     * separator, to form the WAV path. When it is null the thread writes no file.
     */
    protected String m_strAutoRecWavFilename;
    protected String m_strCacheDirectory;

    /**
     * Selects the state-machine end-pointing path throughout; while it is true, bUtteranceFound
     * only copies the state machine's stop flag.
     */
    private static final Boolean HAS_ASAS = true;

    /**
     * Returns the shared volume object, which is null before the first frame is measured.
     */
    public RecordVolume GetCurrentVolume() {
        return m_recordVol;
    }



    /**
     * Builds the AudioRecord from the fixed format fields and reports whether it reached
     * STATE_INITIALIZED. Constructor failures are only logged, which leaves audioRec null and the
     * result false. A recorder that comes back uninitialized also posts the no-microphone alert.
     */
    private boolean InitAudioRec() {
        boolean bRet = false;

        try {
            audioRec =
                    new AudioRecord(
                            m_nAudioSource,
                            m_nNumSamplesPerSecond,
                            m_nChannelConfig,
                            m_nAudioFormat,
                            m_nMinBufSize);
        } catch (IllegalArgumentException e) {
            Log.e("audioRec", "IllegalArgument");
        } catch (SecurityException e) {
            Log.e("audioRec", "SecurityException!");
        } catch (Exception e) {
            Log.e("audioRec", "any Exception");
        }


        if (audioRec != null) {
            if (audioRec.getState() == AudioRecord.STATE_INITIALIZED) {
                bRet = true;
            } else if (audioRec.getState() == AudioRecord.STATE_UNINITIALIZED) {
                postAlertNoMic();
            }

            // Gain-control and noise-suppressor effects are created only on API 16 and later, and
            // only where the device reports them available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (AutomaticGainControl.isAvailable() && SHOULD_ENABLE_AUTO_GAIN_CONTROL) {
                    Log.i("Audio Recorder", "Enable Gain Control");
                    AutomaticGainControl.create(audioRec.getAudioSessionId());
                }

                if (NoiseSuppressor.isAvailable() && SHOULD_ENABLE_NOISE_SUPPRESSOR) {
                    Log.i("Audio Recorder", "Enable NoiseSuppressor");
                    NoiseSuppressor.create(audioRec.getAudioSessionId());
                }
            }

        } else {
            Log.e("ETRecordder", "new AudioRecord returned NULL!!!");
            bRet = false;
        }

        return bRet;
    }



    // Dialogs must be shown on the UI thread, so the alert is posted to the main looper.
    private void postAlertNoMic() {
        Handler handler_alert_mic = new Handler(Looper.getMainLooper());
        handler_alert_mic.post(new Runnable() {
            @Override
            public void run() {
                ErrorAlertDialog.showAlertNoMic(m_appContext);
            }
        });
    }

    /**
     * Allocates both read buffers, sized by getMinBufferSize for 22050 Hz mono 16-bit, and a fresh
     * pre-amplifier. The source passed in replaces the default before any recorder is built. No
     * recorder is opened here, and SetContext must follow before recording.
     */
    public ETRecorder(int nAudioSource) {
        m_bTerminateThread = false;
        m_nAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

        if (HAS_ASAS) {
            this.stateMachine = new RecordingStateMachine();
        }

        m_nMinBufSize =
                AudioRecord.getMinBufferSize(
                        m_nNumSamplesPerSecond, m_nChannelConfig, m_nAudioFormat);
        Log.i("ETReocrder", "constructor m_nMinBufSize = " + m_nMinBufSize);
        m_sReadBuf = new short[m_nMinBufSize];
        m_sPreAmpBuf = new short[m_nMinBufSize];
        m_nAudioSource = nAudioSource;

        mPreAmp = new PreAmplifier();
    }

    public void ReleaseAudioRec() {
        if (audioRec != null) {
            Log.i("ETRecorder", "ReleaseAudioRec");
            // Stops and waits for the recording thread to leave its read loop before releasing,
            // because the AudioRecord cannot be used after release. This also persists the pre-amp
            // factor.
            StopRecord();
            if (m_hAutoRecordThread != null) {
                try {
                    m_hAutoRecordThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            audioRec.release();
            audioRec = null;
        }
    }

    /**
     * Besides storing the context, it derives the cache directory with a trailing separator and
     * runs a microphone check that shows a dialog when it fails. It then loads the saved pre-amp
     * factor, which needs mPreAmp from the constructor for its default.
     */
    public void SetContext(Context context) {
        m_appContext = context;
        m_strCacheDirectory = context.getCacheDir().getPath() + File.separator;
        micDetect = new MicrophoneDetect(m_appContext);

        if (micDetect.checkMicrophone() == false) {
            ErrorAlertDialog.showBuyMicQRCode(context);
        }

        mPreAmplifyFactor = LoadPreferencePreAmplifierFactor();
    }

    /**
     * Called by the recording thread for each read. It updates the peak volume, trims stale data
     * until an utterance begins, and then appends at most buf.length samples. A zero or negative
     * count appends nothing, and the return value is always 0.
     */
    protected int SaveTempRecordedData(short[] buf, int numReadShort) {
        GetVolume(buf, numReadShort);

        if (!bUtteranceBegan) {
            m_rbEPTempBuffer.removeOldData();
        }

        if (numReadShort > 0) {
            // Add a check that numReadShort should never be bigger than the buffer size
            int ShortBeingAdded;
            if (numReadShort > buf.length) {
                ShortBeingAdded = buf.length;
            } else {
                ShortBeingAdded = numReadShort;
            }

            m_rbEPTempBuffer.append(buf, ShortBeingAdded);
        }

        return 0;
    }

    /**
     * Returns a normalized copy as little-endian bytes, ready to follow a WAV header, while the
     * stored samples keep their original level; for example, 1000 buffered samples give 2000
     * bytes.
     */
    protected byte[] GetRecordedData() {
        short[] array = new short[m_rbEPTempBuffer.getDataLength()];
        System.arraycopy(m_rbEPTempBuffer.buffer, 0, array, 0, m_rbEPTempBuffer.getDataLength());
        NormalizeAudioVolume(array, m_rbEPTempBuffer.getDataLength());

        return ShortArrayToByteArray(array);
    }

    /**
     * Replaces the buffered recording with the given samples, so the retrieval and playback paths
     * can run without a live recording.
     */
    public void FakeRecordedData(short[] shorts) {
        m_rbEPTempBuffer.clearBuffer();
        m_rbEPTempBuffer.append(shorts, shorts.length);
    }

    /**
     * Returns an unnormalized copy of only the recorded samples.
     */
    protected short[] GetRecordedDataShort() {
        short[] array = new short[m_rbEPTempBuffer.getDataLength()];
        System.arraycopy(m_rbEPTempBuffer.buffer, 0, array, 0, m_rbEPTempBuffer.getDataLength());

        return array;
    }

    /**
     * Writes each sample low byte first, so 0x1234 becomes 0x34, 0x12, which matches the WAV data
     * chunk layout.
     */
    protected byte[] ShortArrayToByteArray(short[] data) {
        byte[] byts = new byte[data.length * 2];

        ByteBuffer.wrap(byts).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data);
        return byts;
    }

    private short[] ByteToShort(byte[] b) {

        // two little-endian bytes per sample
        int len = b.length / 2;
        short[] sArray = new short[len];

        for (int i = 0; i < len; i++) {
            int num = b[i * 2 + 1] & 0xFF;
            num <<= 8;
            num |= b[i * 2] & 0xFF;
            sArray[i] = (short) num;
        }

        return sArray;
    }

    private double calculate_energy(double[] samples) {

        if (samples == null || samples.length <= 0) {
            return 0;
        }
        double avg_sampel = 0, energy = 0;
        for (double sample : samples) {
            avg_sampel += sample;
        }
        avg_sampel /= samples.length;
        for (double sample : samples) {
            energy += Math.abs(sample - avg_sampel);
        }

        energy /= samples.length;
        return energy;
    }

    /**
     * Finds the peak absolute sample over at most the first 3520 entries of the array, regardless
     * of how many samples were actually read.
     */
    private short GetMaxVolumeInFrame(short[] buffer) {

        int len = buffer.length > 3520 ? 3520 : buffer.length; // 3520 = 160ms
        short max = 0;
        for (int i = len - 1; i >= 0; i--) {
            int abs = Math.abs(buffer[i]);
            if (abs > max) {
                max = (short) abs;
            }
        }

        return max;
    }

    /**
     * Number of buffered samples the recording thread requires before it asks for endpoint tags.
     */
    public static final int MINIMUM_ARRRAY_FOR_TAG_ANALYSIS = 352;

    /**
     * Stores peak/32767 as the current volume, capped at 1.0. When the pre-amp factor is at least
     * 10, the value is multiplied by 10; a peak of 1638 reads 0.05, or 0.5 with the large factor.
     * A null buffer, or a length past the end of the array, keeps the previous volume.
     */
    private void GetVolume(short[] buffer, int length) {

        if (m_recordVol == null) {
            m_recordVol = new RecordVolume(0);
        }

        if (buffer == null || length > buffer.length) {
            return;
        }
        double vol = (double) GetMaxVolumeInFrame(buffer) / Short.MAX_VALUE;

        if (mPreAmplifyFactor >= RECORD_NORMALIZER_MAXSCALE) {
            vol = vol * RECORD_NORMALIZER_MAXSCALE;
        }

        if (vol > 1.0) {
            vol = 1;
        }

        m_recordVol.setVolume(vol);
    }

    /**
     * Logs at most the first 100 samples, comma separated, after the given message.
     */
    public void DumpBuffer100(short[] buffer, int length, String msg) {
        String strShort = "";

        if (length >= 100) {
            length = 100;
        }

        for (int i = 0; i < length; i++) {
            strShort += buffer[i] + ", ";
        }
        Log.i("DumpBuffer100", msg + ": " + strShort);
    }

    /**
     * Logs every buffered sample on its own line.
     */
    public void DumpTempBuffer() {
        if (m_rbEPTempBuffer.buffer != null) {
            int len = m_rbEPTempBuffer.getDataLength();

            short[] array = new short[len];
            System.arraycopy(m_rbEPTempBuffer.buffer, 0, array, 0, m_rbEPTempBuffer.getDataLength());

            for (int i = 0; i < len; i++) {
                Log.i("DumpTempBuffer", "i = " + i + ", byte = " + array[i]);
            }
        }
    }

    public static final double THRESHOLD_UTTERANCE_BEGIN = 0.4;
    public static final double THRESHOLD_UTTERANCE_END = 0.1;

    /**
     * Pre-amp factor at which GetVolume scales the displayed volume by the same amount.
     */
    public static final float RECORD_NORMALIZER_MAXSCALE = 10;
    public static final short RECORD_VALUE_UPPER_BOUND = 32000;

    public static final Boolean SHOULD_ENABLE_AUTO_GAIN_CONTROL = true;
    public static final Boolean SHOULD_ENABLE_NOISE_SUPPRESSOR = true;

    protected static final int m_nChannelConfig = AudioFormat.CHANNEL_IN_MONO;

    protected static final int m_nAudioFormat = AudioFormat.ENCODING_PCM_16BIT; // PCM Format

    /**
     * Rate used for capture, for playback and for every millisecond duration this class returns.
     */
    protected static final int m_nNumSamplesPerSecond = 22050;

    /**
     * Set by StopRecord and cleared by StartRecord. It is volatile so the recording thread sees
     * the change and leaves its loop after the current read.
     */
    protected volatile Boolean m_bTerminateThread;

    /**
     * Resets the status and restores the pre-amp with the saved factor, then reuses an initialized
     * recorder or builds a new one. Only when a recorder is ready does it start capture, launch
     * the recording thread and clear the utterance flags; the start time and sample counter are
     * reset either way. It returns false, with the status left IDLE, when no recorder could be
     * made.
     */
    public Boolean StartRecord() {
        m_nRecordingStatus = RECORD_STATUS_IDLE;
        m_bIsDetectBackgroundNoisy = false;

        Handler handler_alert_mic = new Handler(Looper.getMainLooper());
        handler_alert_mic.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        boolean bRet;

        mPreAmp.Clear();
        mPreAmp.SetAmplifyFactor(mPreAmplifyFactor);
        Log.i("ETRecorder", "StartRecord, mPreAmplifier = " + mPreAmplifyFactor);

        if (audioRec == null) {
            bRet = InitAudioRec();
        } else {
            // An uninitialized recorder cannot be started, so it is released and built again.
            if (audioRec.getState() == AudioRecord.STATE_UNINITIALIZED) {
                audioRec.release();
                audioRec = null;
                bRet = InitAudioRec();
            } else if (audioRec.getState() == AudioRecord.STATE_INITIALIZED) {
                bRet = true;
            } else {
                bRet = false;
            }
        }

        if (bRet) {
            audioRec.startRecording();
            if (m_recordVol != null) {
                m_recordVol.reset();
            }

            m_bTerminateThread = false;
            m_hAutoRecordThread = new Thread(new RecordingRunnable(), "Recording Thread");
            m_hAutoRecordThread.start();

            bUtteranceBegan = false;
            bUtteranceFound = false;
            nUtteranceEndCount = 0;
        }

        m_timeToStartRecord = new Date();

        mInputBufferCounter = 0;

        return bRet;
    }

    /**
     * Signals the thread to stop, sends an utt_end tag to the state machine and stops capture on a
     * usable recorder. It then computes the next pre-amp factor from what was analyzed and saves
     * it, which needs the context from SetContext. The return value is always true.
     */
    public Boolean StopRecord() {
        m_bTerminateThread = true;

        if (audioRec != null) {
            stateMachine.updateStateWithEPTag(ASASUtil.EPTag.utt_end);
            if (audioRec.getState() != AudioRecord.STATE_UNINITIALIZED) {
                audioRec.stop();
            }
        }

        mPreAmplifyFactor = mPreAmp.PredictNextFactor(mPreAmplifyFactor);
        SetPreferencePreAmplifierFactor(mPreAmplifyFactor);

        return true;
    }

    public static final short RECORD_NORMALIZER_THRESHOLD = 800;
    public static final short RECORD_VALUE_TARGETMAX = 12000;

    /**
     * Polled by the caller to turn the latest volume into a status. While recording, a peak above
     * 0.7 gives NOISY unless the status is already SILENCE. A peak below 0.1 gives SILENCE only in
     * the last second of each 4-second cycle and only when the status is not NOISY; otherwise it
     * gives RECORDING.
     */
    public int GetAutoRecState() {
        double dVol = 0.0;
        if (m_recordVol != null) {
            dVol = m_recordVol.getRecordedVolume();
        }

        long diff;
        double second;
        if (m_nRecordingStatus == RECORD_STATUS_RECORDING
                || m_nRecordingStatus == RECORD_STATUS_NOISY
                || m_nRecordingStatus == RECORD_STATUS_SILENCE) {
            Date dateCurrent = new Date();
            diff = dateCurrent.getTime() - m_timeToStartRecord.getTime();
            second = diff / 1000.0;
            // Elapsed time wraps every 4 seconds: 7.5 s becomes 3.5, which allows SILENCE, while
            // 5.2 s becomes 1.2, which does not.
            second = second % 4;
            if (dVol > 0.7) {
                if (m_nRecordingStatus != RECORD_STATUS_SILENCE) {
                    m_nRecordingStatus = RECORD_STATUS_NOISY;
                }
            } else if (dVol < 0.1) {
                if (m_nRecordingStatus != RECORD_STATUS_NOISY && second >= 3) {
                    m_nRecordingStatus = RECORD_STATUS_SILENCE;
                } else {
                    m_nRecordingStatus = RECORD_STATUS_RECORDING;
                }
            } else {
                m_nRecordingStatus =
                        RECORD_STATUS_RECORDING_VALID; // Means a normal state, Mic Icon image state
            }
        }

        // The thread sets DETECT_BACKGROUND_NOISY when the state machine stops for exceeding its
        // limit; that status is reported for three seconds and then switched to COMPLETE.
        if (!m_bIsDetectBackgroundNoisy && m_nRecordingStatus == RECORD_STATUS_DETECT_BACKGROUND_NOISY) {
            m_bIsDetectBackgroundNoisy = true;
            m_timeToShowBackgroundNoisyIcon = new Date();
        }

        if (m_bIsDetectBackgroundNoisy == true) {
            Date dateCurrent = new Date();
            diff = dateCurrent.getTime() - m_timeToShowBackgroundNoisyIcon.getTime();
            second = diff / 1000.0;
            if (second > 3.0) {
                m_nRecordingStatus = RECORD_STATUS_COMPLETE;
            }
        }

        if (m_nRecordingStatus == RECORD_STATUS_RECORDING_VALID) {
            return RECORD_STATUS_RECORDING;
        }

        return m_nRecordingStatus;
    }

    /**
     * Reads the WAV file saved for the current sentence index in one pass, sized by available(),
     * and plays those bytes through the shared static track. Nothing happens until SetContext and
     * SetSentenceIndex have both run.
     */
    public void PlaybackRecordedFile() {
        if (m_strAutoRecWavFilename == null || m_strCacheDirectory == null) {
            return;
        }

        String pathToRec = m_strCacheDirectory + m_strAutoRecWavFilename;

        try (FileInputStream fis = new FileInputStream(pathToRec)) {
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);

            checkInitAudioTrack();

            pcmTrack.write(buffer, 0, buffer.length);
            pcmTrack.play();
        } catch (FileNotFoundException e) {
            Log.e("PlaybackRecordedFile", "FileNotFound");
        } catch (IOException e) {
            Log.e("PlaybackRecordedFile", "IOException");
        }
    }

    /**
     * Plays little-endian 16-bit bytes and returns their length in milliseconds; 44100 bytes are
     * 22050 samples, which gives 1000. A null array returns -1 and plays nothing.
     */
    public int PlayPCMBytes(byte[] pcmBytes) {
        int ret = -1;
        if (pcmBytes != null) {

            checkInitAudioTrack();

            playDataLen = pcmBytes.length / 2;
            pcmTrack.write(pcmBytes, 0, pcmBytes.length);
            pcmTrack.play();
            ret = (1000 * pcmBytes.length / 2) / m_nNumSamplesPerSecond;
        }
        return ret;
    }

    /**
     * Plays the samples followed by 10000 zero samples and returns only the real audio's duration,
     * so 22050 samples give 1000 ms. playDataLen excludes the padding, so getAudioPlayerState
     * reports stopped when the real audio ends.
     */
    public int PlayPCMShortArray(short[] original) {
        int add_length = 10000; // about 0.45s of trailing silence
        int ret = -1;
        if (original != null) {
            checkInitAudioTrack();
            short[] wav = new short[original.length + add_length];
            for (int i = 0; i < original.length; i++) {
                wav[i] = original[i];
            }
            for (int i = original.length; i < wav.length; i++) {
                wav[i] = 0;
            }
            playDataLen = original.length;
            pcmTrack.write(wav, 0, wav.length);
            pcmTrack.play();

            ret = (1000 * original.length) / m_nNumSamplesPerSecond;
        }
        return ret;
    }

    /**
     * Stops the track and rewinds its static buffer with reloadStaticData, so the next play starts
     * at the beginning. A track with no static data is left alone, and an IllegalStateException is
     * only logged.
     */
    public void StopPlay() {
        if (pcmTrack != null) {
            try {
                if (pcmTrack.getState() != AudioTrack.STATE_NO_STATIC_DATA) {
                    pcmTrack.stop();
                    pcmTrack.reloadStaticData();
                }
            } catch (IllegalStateException e) {
                Log.e("StopPlay", "We got IllegalStateException. Do no thing");
            }
        }
    }

    /**
     * Pauses only a track that is playing, so it does nothing in any other state.
     */
    public void PausePlay() {
        if (pcmTrack != null && pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            if (pcmTrack.getState() != AudioTrack.STATE_NO_STATIC_DATA) {
                pcmTrack.pause();
            }
        }
    }

    /**
     * Resumes only a paused track, so it does nothing in any other state.
     */
    public void ResumePlay() {
        if (pcmTrack != null && pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {

            pcmTrack.play();

        }
    }

    /**
     * Toggles between playing and paused; a stopped track stays stopped.
     */
    public void PlayOrPause() {
        Log.i("PlayOrPause", "clicked");
        if (pcmTrack != null) {
            Log.i("PlayOrPause", "1111111");
            if (pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                pcmTrack.play();
            } else if (pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                Log.i("PlayOrPause", "3333333");
                pcmTrack.pause();
            }
        }
    }

    /**
     * Makes sure a static-mode track exists and is stopped and rewound before new data is written.
     * The track holds 2,000,000 bytes, which at 2 bytes per sample and 22050 Hz is about 45
     * seconds of mono audio.
     */
    private void checkInitAudioTrack() {
        if (pcmTrack != null) {
            StopPlay();
        }

        if (pcmTrack == null) {
            pcmTrack = new AudioTrack(
                    (new AudioAttributes.Builder())
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    (new AudioFormat.Builder())
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(m_nNumSamplesPerSecond)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    2000000,
                    AudioTrack.MODE_STATIC,
                    0);
        }
    }

    /**
     * Logs at most the first 128 bytes as signed decimal values, 16 per row across at most 8 rows.
     */
    public void DebugDump120Bytes(byte[] bytes) {
        String stringBytes = "";
        int nLen = bytes.length;

        if (nLen > 128) {
            nLen = 128;
        }

        stringBytes += "\n";
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 16; j++) {
                int index = i * 16 + j;
                if (index >= nLen) {
                    break;
                }
                stringBytes += bytes[index];
                stringBytes += " ";
            }
            stringBytes += "\n";
        }

        Log.i("DebugDump120Bytes", stringBytes);
    }

    /**
     * Returns the buffer's own array rather than a copy; only the first GetNumOfSamples() entries
     * hold recorded data, in the way the copying methods here read it.
     */
    public short[] GetRecordedSamples() {
        return m_rbEPTempBuffer.buffer;
    }

    public int GetNumOfSamples() {
        return m_rbEPTempBuffer.getDataLength();
    }

    /**
     * Sets the WAV name used for both saving and playback; index 3 gives MyETAutoRecord3.wav in
     * the cache directory. It always returns true.
     */
    public Boolean SetSentenceIndex(int nSentenceIndex) {
        m_strAutoRecWavFilename = "MyETAutoRecord" + nSentenceIndex + ".wav";
        return true;
    }

    /**
     * Body of the recording thread. It runs from StartRecord until the state machine reports stop
     * or StopRecord sets the terminate flag, and then saves the WAV file.
     */
    private class RecordingRunnable implements Runnable {
        @Override
        public void run() {
            Log.i("AudioRec", "Run!!");
            m_bIsDetectBackgroundNoisy = false;

            // When the microphone check fails and recording permission is granted, the
            // no-microphone alert is shown; without permission no alert is posted here.
            if (micDetect.checkMicrophone() == false) {
                Log.i("AudioRec", "checkMicrophone failed");

                if (ActivityCompat.checkSelfPermission(m_appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    postAlertNoMic();
                }
            }

            // Resets the state machine and configures the endpointer from its sensitivity and
            // silence limit before any tags are requested.
            if (HAS_ASAS) {
                stateMachine.initialize();
                ASASUtil.ASASInitEndPointerWrap(
                        stateMachine.getSensitiveLevel(), stateMachine.maxSlientTime);
                // Pause limits above 200 are raised by a fifth, so 500 becomes 600; anything up to
                // 200 is sent as 200.
                ASASUtil.SetMaxiPause((maxPauseTime > 200) ? (maxPauseTime * 6 / 5) : 200);
            }
            m_nRecordingStatus = RECORD_STATUS_RECORDING;

            if (m_sReadBuf != null) {
                Arrays.fill(m_sReadBuf, (short) 0);
            }
            if (m_sPreAmpBuf != null) {
                Arrays.fill(m_sPreAmpBuf, (short) 0);
            }

            Boolean bFinish = HAS_ASAS ? stateMachine.isStop() : bUtteranceFound;
            while (!m_bTerminateThread && !bFinish) {
                // Blocks until up to a full buffer of samples arrives; a negative value is an
                // error code.
                int readShorts = audioRec.read(m_sReadBuf, 0, m_sReadBuf.length);

                int nTotalCounter = mInputBufferCounter;
                nTotalCounter += readShorts;

                mPreAmp.AnalyzeFrames(m_sReadBuf, readShorts);
                // 132300 samples = 6 seconds at 22050 Hz without the utterance having begun
                if ((nTotalCounter > 132300) && (!bUtteranceBegan)) {
                    // The gain is re-estimated from the frames analyzed so far, the analyzer
                    // restarts with the new factor, and the factor is saved.
                    mPreAmplifyFactor = mPreAmp.PredictNextFactor(mPreAmplifyFactor);
                    mPreAmp.Clear();
                    mPreAmp.SetAmplifyFactor(mPreAmplifyFactor);
                    SetPreferencePreAmplifierFactor(mPreAmplifyFactor);

                    mInputBufferCounter = 0;
                } else {
                    mInputBufferCounter = nTotalCounter;
                }

                // The amplified copy goes to m_sPreAmpBuf for end-pointing only; the raw
                // m_sReadBuf is what gets saved.
                mPreAmp.AmplifyShorts(m_sReadBuf, readShorts, m_sPreAmpBuf, readShorts);
                // A failed read calls StopRecord, which sets the terminate flag so the loop ends
                // after this pass, and then posts the no-microphone alert.
                if (readShorts < 0) {
                    StopRecord();
                    postAlertNoMic();
                }

                SaveTempRecordedData(m_sReadBuf, readShorts);
                // Tags are requested only once at least 352 samples are buffered, and each tag is
                // computed from the amplified frame.
                if (m_rbEPTempBuffer.getDataLength() >= MINIMUM_ARRRAY_FOR_TAG_ANALYSIS && HAS_ASAS) {
                    currentArrayTag = ASASUtil.ASASGetEPTagWarp(m_sPreAmpBuf, readShorts);

                    // Outside release builds, begin and end tags are shown as toasts, posted to
                    // the main looper because this thread has none.
                    if (!VersionManagerMyET.isReleaseVersion()) {
                        if (currentArrayTag.value == ASASUtil.EPTag.utt_begin.value) {
                            Handler handler_toast = new Handler(Looper.getMainLooper());
                            handler_toast.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                            m_appContext,
                                                            "utt_begin",
                                                            Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    });
                        } else if (currentArrayTag.value == ASASUtil.EPTag.utt_end.value) {
                            Handler handler_toast = new Handler(Looper.getMainLooper());
                            handler_toast.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                            m_appContext,
                                                            "utt_end",
                                                            Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    });
                        }
                    }

                    // The state machine turns tags into a state: RECORDING marks the utterance as
                    // begun, and STOP_EXCEED_LIMIT flags background noise for GetAutoRecState.
                    stateMachine.updateStateWithEPTag(currentArrayTag);

                    RecordingStateMachine.RECORDING_STATE currentState = stateMachine.getState();

                    if (currentState == RecordingStateMachine.RECORDING_STATE.RECORDING) {
                        bUtteranceBegan = true;
                    } else if (currentState == RecordingStateMachine.RECORDING_STATE.STOP_EXCEED_LIMIT) {
                        m_nRecordingStatus = RECORD_STATUS_DETECT_BACKGROUND_NOISY;
                    }
                }

                // Re-evaluated after every frame so the loop exits as soon as the state machine
                // stops.
                bFinish = HAS_ASAS ? stateMachine.isStop() : bUtteranceFound;
                if (HAS_ASAS) {
                    bUtteranceFound = bFinish;
                }
            } // <-- end of while

            // Writes the 44-byte header and the normalized samples to the cache file named by
            // SetSentenceIndex; a write failure is only logged.
            if (m_strAutoRecWavFilename != null) {
                byte[] data = GetRecordedData();
                try (FileOutputStream fos =
                        new FileOutputStream(m_strCacheDirectory + m_strAutoRecWavFilename)) {
                    fos.write(getRecordWavHeader(data.length));
                    fos.write(data);
                } catch (IOException e) {
                    Log.e("RecordingRunnable", "IOException");
                }
            }

            // The background-noise status is kept so GetAutoRecState can report it before turning
            // it into COMPLETE.
            if (m_nRecordingStatus != RECORD_STATUS_DETECT_BACKGROUND_NOISY) {
                m_nRecordingStatus = RECORD_STATUS_COMPLETE;
            }
        }

        private String getBufferReadFailureReason(int errorCode) {
            switch (errorCode) {
                case AudioRecord.ERROR_INVALID_OPERATION:
                    return "ERROR_INVALID_OPERATION";
                case AudioRecord.ERROR_BAD_VALUE:
                    return "ERROR_BAD_VALUE";
                case AudioRecord.ERROR_DEAD_OBJECT:
                    return "ERROR_DEAD_OBJECT";
                case AudioRecord.ERROR:
                    return "ERROR";
                default:
                    return "Unknown (" + errorCode + ")";
            }
        }
    }

    /**
     * Builds a 44-byte little-endian WAV header whose RIFF size is the data size plus 36, with the
     * channel count, sample rate and bits per sample taken from MyETSetting. For 44100 data bytes,
     * the RIFF size is 44136 and the data size field is 0x44, 0xAC, 0, 0.
     */
    byte[] getRecordWavHeader(long lDataSize) {
        long lRiffSize = lDataSize + 36;
        long lSampleRate = MyETSetting.FileSampleRate;

        byte[] byteHeader =
                new byte[] {
                    // RIFF/WAVE header
                    'R',
                    'I',
                    'F',
                    'F', // RIFF/WAVE header //index:0
                    (byte) (lRiffSize & 0xff), //index:4 length of rest of the file
                    (byte) ((lRiffSize >> 8) & 0xff),
                    (byte) ((lRiffSize >> 16) & 0xff),
                    (byte) ((lRiffSize >> 24) & 0xff),
                    'W',
                    'A',
                    'V',
                    'E', //index:8
                    'f',
                    'm',
                    't',
                    ' ', //index:12
                    16,
                    0,
                    0,
                    0, // FMT chunk size
                    1,
                    0, // audio format 1 for PCM
                    (byte) MyETSetting.Channel, // channel number
                    0,
                    (byte) (lSampleRate & 0xff), //smple rate
                    (byte) ((lSampleRate >> 8) & 0xff),
                    (byte) ((lSampleRate >> 16) & 0xff),
                    (byte) ((lSampleRate >> 24) & 0xff),
                    68, //byte rate (44100)
                    (byte) 172,
                    0,
                    0,
                    2,
                    0, //block align
                    (byte) MyETSetting.WavBitPerSample,
                    0, //bits per sample (format size)
                    'd',
                    'a',
                    't',
                    'a', //index:36
                    (byte) (lDataSize & 0xff),
                    (byte) ((lDataSize >> 8) & 0xff),
                    (byte) ((lDataSize >> 16) & 0xff),
                    (byte) ((lDataSize >> 24) & 0xff)
                };
        return byteHeader;
    }

    /**
     * Reports PLAYING while the play head is before playDataLen and the track is not stopped, so a
     * paused track also counts as playing. It reports STOPPED once the head reaches the end or
     * when no initialized track exists. An IllegalStateException is logged and also yields
     * STOPPED.
     */
    public int getAudioPlayerState() {
        int playHead;
        int state = AudioTrack.PLAYSTATE_STOPPED;
        if (pcmTrack != null) {

            if (pcmTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                try {

                    playHead = pcmTrack.getPlaybackHeadPosition();

                    if (playHead >= playDataLen) {
                        Log.i(
                                "getAudioPlayerState",
                                "playHead >= playDataLen, playHead  "
                                        + playHead
                                        + ", playDataLen = "
                                        + playDataLen);
                    } else {
                        state =
                                (pcmTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                                        ? AudioTrack.PLAYSTATE_PLAYING
                                        : AudioTrack.PLAYSTATE_STOPPED;
                    }
                } catch (IllegalStateException e) {
                    Log.e("ETRecorder", "getAudioPlayerState caused IllegalStateException.");
                }
            }
        }

        return state;
    }

    /**
     * Returns the recorder's recording state, or 0 when no recorder exists, a value that matches
     * neither RECORDSTATE_STOPPED nor RECORDSTATE_RECORDING.
     */
    public int getAudioRecordState() {

        return audioRec != null ? audioRec.getRecordingState() : 0;
    }
    
    /**
     * Works in place: it splits the samples into 220-sample frames (10 ms at 22050 Hz), takes each
     * frame's peak absolute value, and scales every sample by one factor. Samples after the last
     * whole frame are scaled but not measured; 1000 samples give 4 frames, and the last 120
     * samples are only scaled.
     */
    public void NormalizeAudioVolume(short[] numArray, int numArrayLen){

        final int frameLength = 220;
        int nframeCount = numArrayLen / frameLength;
        int[] frameMaxArray = new int[nframeCount];

        for (int frameIndex = 0; frameIndex < nframeCount; frameIndex++){
            int frameStart = frameIndex * frameLength;
            int frameMax = Short.MIN_VALUE;

            for (int i = 0; i < frameLength; i++){
                frameMax = Math.max(frameMax, Math.abs(numArray[frameStart+i]));
            }

            frameMaxArray[frameIndex] = frameMax;

        }

        int thirdMax = GetThirdBiggestAbsoluteValue(frameMaxArray, nframeCount);
        int targetMax = 26213;  // value to which we will normalize our recording volume
		// Scales the recording so its third-loudest 10 ms frame peak lands near 26213 (about 0.8
		// of full scale). For example, thirdMax 13107 gives a factor of about 2.0, and thirdMax
		// 52426 would give about 0.5. Without three frames, or when the third is silent, the
		// recording is left as it is.
		if (thirdMax <= 0) {
			return;
		}
		float normalizeFactor = (targetMax + 0.6f) / thirdMax;  // used to boost or reduce the recording volume at the end based on the third loudest recording frame during this recording (rounded)

		// Each product is clamped to the short range, so 20000 with a factor of 2.0 gives 40000,
		// which is stored as 32767.
		for (int i = 0; i < numArrayLen; i++) {

			// Boost or reduce volume in each sample with a multiplaction factor based on our third highest recorded sample in the file
			numArray[i] = (short)Math.max(Math.min((int)(numArray[i] * normalizeFactor), Short.MAX_VALUE), Short.MIN_VALUE);
		}

    }


	/**
	 * Keeps the three largest values seen in one pass, shifting them down when a bigger one
	 * arrives. Equal values fill separate places, so 5, 5, 5 returns 5, and 100, 300, 200, 50
	 * returns 100. With fewer than three values, it returns Short.MIN_VALUE.
	 */
	int GetThirdBiggestAbsoluteValue (int[] array, int len) {

		short  biggest = Short.MIN_VALUE, second = Short.MIN_VALUE, third = Short.MIN_VALUE;

        for(int i = 0 ; i < len ; i++){
            short value = (short)Math.abs(array[i]);

            if(value > biggest){
                third = second;
                second = biggest;
                biggest = value;

            } else if(value > second){
                third = second;
                second = value;

            } else if(value > third){
                third = value;
            }
        }

        return third;

	}

    /**
     * Discards all buffered samples.
     */
    public void ClearBuffer() {
        m_rbEPTempBuffer.clearBuffer();
    }

    /**
     * Reads the saved factor as a string; a missing or empty value falls back to the
     * pre-amplifier's initial factor.
     */
    protected float LoadPreferencePreAmplifierFactor() {
        String strPreAmplifierFactor =
                MyETSharedPreferences.GetPreference(
                        m_appContext.getString(R.string.sharedpref_pre_amplifier_factor),
                        m_appContext);

        float fPreAmplifierFactor = mPreAmp.INIT_AMPLIFIER_FACTOR;
        if (strPreAmplifierFactor != null && strPreAmplifierFactor.length() > 0) {
            fPreAmplifierFactor = Float.parseFloat(strPreAmplifierFactor);
        }

        return fPreAmplifierFactor;
    }

    /**
     * Saves the factor as its decimal string under the same preference key that
     * LoadPreferencePreAmplifierFactor reads.
     */
    protected void SetPreferencePreAmplifierFactor(float fPreAmplifierFactor) {
        String strPreAmplifierFactor = Float.toString(fPreAmplifierFactor);
        MyETSharedPreferences.SetPreference(
                m_appContext.getResources().getString(R.string.sharedpref_pre_amplifier_factor),
                strPreAmplifierFactor,
                m_appContext);
    }
}
