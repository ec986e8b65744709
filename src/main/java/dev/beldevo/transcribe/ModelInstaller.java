package dev.beldevo.transcribe;

/** Rules for model files placed in the app's model folders. */
final class ModelInstaller {
    private ModelInstaller() {}

    /** A plain file name: no path, no leading dot, only letters, digits, '.', '_' and '-'. */
    public static boolean isSafeModelName(String name) {
        return name != null && name.length() <= 255 && name.matches("[A-Za-z0-9][A-Za-z0-9._-]*");
    }
}
