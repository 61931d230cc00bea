/*
 * Answers whether the device reports the microphone system feature. It asks the package manager of
 * the context given at construction on each call.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.pm.PackageManager;

public class MicrophoneDetect {
    private Context m_context;

    public MicrophoneDetect(Context context) {
        m_context = context;
    }

    // True when the device has a microphone.
    public boolean checkMicrophone() {
        return m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
}
