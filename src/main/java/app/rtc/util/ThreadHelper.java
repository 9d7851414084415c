package app.rtc.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadHelper {

    /**
     * Bound to the main looper when the class loads, so posts from any thread run there.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main thread.
     */
    public static void post(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }
}
