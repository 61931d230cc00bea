/*
 * Starts a recording as soon as the activity is created, using the voice-recognition audio source
 * with this activity as its context, and releases that recorder when the activity is destroyed.
 */
package com.briterex.myet8;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;

/**
 * The launcher: starts a recording as soon as the app opens.
 */
public class MainActivity extends Activity {
    ETRecorder recorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recorder = new ETRecorder(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        recorder.SetContext(this);
        recorder.StartRecord();
    }

    @Override
    protected void onDestroy() {
        recorder.ReleaseAudioRec();
        super.onDestroy();
    }
}
