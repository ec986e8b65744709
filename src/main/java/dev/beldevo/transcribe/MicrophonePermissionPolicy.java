package dev.beldevo.transcribe;

import android.app.AppOpsManager;

/** A visible recording start needs the permission, a resumed screen and an allowing app op. */
final class MicrophonePermissionPolicy {
    private MicrophonePermissionPolicy() {}

    public static boolean allowsVisibleStart(boolean granted, int appOpMode, boolean resumed) {
        return granted && resumed && (appOpMode == AppOpsManager.MODE_ALLOWED
                || appOpMode == AppOpsManager.MODE_FOREGROUND);
    }
}
