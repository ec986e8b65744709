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

    static void $r8$lambda$OU_31tI5Qy8iGdRYwzpGqAuCtiE(LiveSubtitleService service) {
        service.stopSelf();
    }
}
