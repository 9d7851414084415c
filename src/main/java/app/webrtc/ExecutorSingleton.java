/*
 * Provides one lazily built single-thread executor through a holder class, so tasks submitted to
 * it run one at a time in submission order.
 */
package app.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorSingleton {
    public final ExecutorService executor;

    /**
     * The public constructor builds a separate executor each time; only getInstance gives the
     * shared one.
     */
    public ExecutorSingleton() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static ExecutorSingleton getInstance() {
        return InstanceHolder.getInstance();
    }

    public static class InstanceHolder {
        private static final ExecutorSingleton instance = new ExecutorSingleton();

        private InstanceHolder() {
        }

        public static ExecutorSingleton getInstance() {
            return instance;
        }
    }
}
