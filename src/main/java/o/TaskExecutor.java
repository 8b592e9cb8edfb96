/*
 * Carries out the architecture components task executor: main-thread work is posted through a
 * Handler on the main Looper, created on first use, and disk work runs on a fixed pool of two
 * threads.
 */
package o;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class TaskExecutor extends android.arch.core.executor.TaskExecutor {
    private final Object lock = new Object();
    @Nullable
    private volatile Handler mainHandler;
    private ExecutorService diskIO = Executors.newFixedThreadPool(2);
    @Override
    public void postToMainThread(Runnable runnable) {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // Handler, and the lock keeps two threads from each creating one.
        if (mainHandler == null) {
            synchronized (lock) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        mainHandler.post(runnable);
    }

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        diskIO.execute(runnable);
    }

    @Override
    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
