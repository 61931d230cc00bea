package com.briterex.myet8;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric with the microphone fed from the WAV file named by -Dmic
 * (mono, 22050 Hz, 16-bit), then silence, in real time, and prints each recording status until
 * COMPLETE.
 * Not a test: run it with mvn -q test -Dtest=MainActivityLauncher -Dmic=FILE.wav
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLauncher {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        PCMReader wav = new PCMReader(System.getProperty("mic"));
        if (wav.GetData() == null) {
            throw new IllegalArgumentException("-Dmic must name a mono 22050 Hz 16-bit WAV file");
        }
        // a microphone gives its samples in real time
        MicFeed mic = new MicFeed(wav.GetData()) {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(size * 1000L / 22050);
                } catch (InterruptedException e) {
                    return 0;
                }
                return super.readInShortArray(data, offset, size, isBlocking);
            }
        };

        ETRecorder recorder = Robolectric.setupActivity(MainActivity.class).recorder;
        mic.started.countDown();
        int status = ETRecorder.RECORD_STATUS_IDLE;
        System.out.println("status " + status);
        while (status != ETRecorder.RECORD_STATUS_COMPLETE) {
            shadowOf(Looper.getMainLooper()).idle();
            int current = recorder.GetAutoRecState();
            if (current != status) {
                status = current;
                System.out.println("status " + status);
            }
            Thread.sleep(10);
        }
        System.out.println("samples recorded " + recorder.GetNumOfSamples());
    }
}
