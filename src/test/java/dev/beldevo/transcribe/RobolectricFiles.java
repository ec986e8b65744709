package dev.beldevo.transcribe;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Test helper: the app files directory of the running Robolectric application. */
final class RobolectricFiles {
    private RobolectricFiles() {}

    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }
}
