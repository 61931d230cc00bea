package com.briterex.myet8;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ImageView;

/**
 * Alerts about the microphone. Both must be shown on the UI thread.
 */
public class ErrorAlertDialog {

    public static void showAlertNoMic(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.alert_no_mic)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    // Shows the QR code that leads to a microphone to buy.
    public static void showBuyMicQRCode(Context context) {
        ImageView qrCode = new ImageView(context);
        qrCode.setImageResource(R.drawable.mic_qrcode);
        new AlertDialog.Builder(context)
                .setMessage(R.string.alert_buy_mic)
                .setView(qrCode)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
