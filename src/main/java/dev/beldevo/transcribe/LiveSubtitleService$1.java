package dev.beldevo.transcribe;

/**
 * Callback of LiveSubtitleService, kept as a top-level class like the dispatcher; it holds only
 * the runnable that App$$ExternalSyntheticLambda0 posts, which stops its service.
 */
final class LiveSubtitleService$1 {
    final LiveSubtitleService service;

    LiveSubtitleService$1(LiveSubtitleService service) {
        this.service = service;
    }

    static void stopService(LiveSubtitleService$1 callback) {
        callback.service.stopSelf();
    }
}
