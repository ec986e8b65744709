package dev.beldevo.transcribe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Service of the larger app; here it holds only the runnable that App$$ExternalSyntheticLambda0 posts. */
public final class LiveSubtitleService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void stop(LiveSubtitleService service) {
        service.stopSelf();
    }
}
