package dev.beldevo.transcribe;

import android.os.Build;

/** Maps the SDK level to the foreground service type used for capture and inference. */
final class ForegroundTypePolicy {
    static final int UNTYPED = -1;
    static final int NONE = 0;
    static final int MICROPHONE = 1;
    static final int SHORT_SERVICE = 2;

    private ForegroundTypePolicy() {}

    public static int captureType(int sdkInt) {
        return sdkInt < Build.VERSION_CODES.Q ? UNTYPED : MICROPHONE;
    }

    public static int inferenceType(int sdkInt) {
        if (sdkInt < Build.VERSION_CODES.Q) return UNTYPED;
        // SDK 34 and above get SHORT_SERVICE; Q through 33 get NONE, never MICROPHONE as
        // captureType does.
        return sdkInt >= 34 ? SHORT_SERVICE : NONE;
    }
}
