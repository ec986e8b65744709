package dev.beldevo.transcribe;

/**
 * Callback of LiveSubtitleService, kept as a top-level class like the dispatcher; it holds only
 * the runnable that App$$ExternalSyntheticLambda0 posts, which stops its service.
 */
final class LiveSubtitleService$1 {
    final LiveSubtitleService this$0;

    LiveSubtitleService$1(LiveSubtitleService service) {
        this.this$0 = service;
    }

    static void $r8$lambda$ZRvJvG0A9TGLxBO1IAlL57KiK_o(LiveSubtitleService$1 callback) {
        callback.this$0.stopSelf();
    }
}
