/*
 * Holds one process-wide single-thread executor, so tasks given to getDiskExecutor run one at a
 * time, in the order they are submitted.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background thread for disk and blocking look-ups.
 */
public final class ExecutorProvider {

    private static final ExecutorProvider INSTANCE = new ExecutorProvider();

    /**
     * Only its Executor view is handed out, so callers can submit work but cannot shut it down.
     */
    private final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();

    private ExecutorProvider() {
    }

    public static ExecutorProvider getInstance() {
        return INSTANCE;
    }

    public Executor getDiskExecutor() {
        return diskExecutor;
    }
}
