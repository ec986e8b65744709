package dev.beldevo.transcribe;

/** Pure download-safety rules. */
public final class ModelDownloadPolicy {

    /** Resume is allowed only when the server shows it resumed the same object. */
    public enum ResumeAction {
        APPEND,
        RESTART
    }

    private ModelDownloadPolicy() {}

    /** Accepts an artifact only for a verified descriptor whose size and SHA-256 match. */
    public static boolean acceptArtifact(long actualSize,
                                         String actualSha256,
                                         ModelDescriptor descriptor) {
        return descriptor != null
                && descriptor.isVerifiedDownload()
                && descriptor.byteSize == actualSize
                && descriptor.sha256.equalsIgnoreCase(actualSha256 == null ? "" : actualSha256);
    }

    /**
     * Decides whether an existing partial archive may be appended. Appends only
     * for a 206 response whose Content-Range starts at the requested offset and
     * whose non-empty validator matches the expected one; otherwise restarts.
     */
    public static ResumeAction resumeAction(long requestedOffset,
                                            int statusCode,
                                            String contentRange,
                                            String actualValidator,
                                            String expectedValidator) {
        // Offset 0 is a fresh download. Any non-206 reply, such as a 200 with the full body, would
        // duplicate bytes if appended.
        if (requestedOffset <= 0 || statusCode != 206) {
            return ResumeAction.RESTART;
        }
        // With offset 1048576 this requires "bytes 1048576-". The trailing dash stops "bytes
        // 10485760-" from matching as a prefix.
        final String expectedStart = "bytes " + requestedOffset + "-";
        if (contentRange == null || !contentRange.startsWith(expectedStart)) {
            return ResumeAction.RESTART;
        }
        // A missing or empty validator cannot prove the same object, so the download restarts.
        return actualValidator != null && !actualValidator.isEmpty()
                && expectedValidator != null && actualValidator.equals(expectedValidator)
                ? ResumeAction.APPEND : ResumeAction.RESTART;
    }
}
