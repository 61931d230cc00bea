/*
 * Launches MainActivity under Robolectric with a microphone and the record permission. It checks
 * that the recording started in onCreate ends by itself and that onDestroy releases it. The feed
 * gives one second of silence and then one second of tone at amplitude 1000. started is counted
 * down after setup, so reads begin only once onCreate has started the recorder.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRecordsOneUtteranceAndDestroyReleasesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MicFeed mic = new MicFeed(MicFeed.tone(22050, 22050, 1000));

        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        mic.started.countDown();
        activity.recorder.m_hAutoRecordThread.join(20000);

        assertFalse(activity.recorder.m_hAutoRecordThread.isAlive());
        assertEquals(ETRecorder.RECORD_STATUS_COMPLETE, activity.recorder.GetAutoRecState());
        // All 22050 tone samples are expected in the recording, each exactly once.
        assertEquals(22050, MicFeed.countOf(activity.recorder.GetRecordedDataShort(), 1000));

        controller.destroy();
        // 0 is AudioRecord.STATE_UNINITIALIZED, which is expected once destroy has released the
        // recorder.
        assertEquals(0, activity.recorder.getAudioRecordState());
    }
}
