package co.ixtara.app.helpers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task on a background thread and hands its result to the callback on the main thread.
 * The callback may be null when the caller needs no result. A task that throws is logged and its
 * callback is not called.
 */
public class TaskRunner {

    private static final String TAG = "TaskRunner";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final ExecutorService IN_ORDER = Executors.newSingleThreadExecutor();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor;

    public TaskRunner() {
        this(false);
    }

    /** With inOrder, the tasks run one at a time on one shared thread, in the order they were started. */
    public TaskRunner(boolean inOrder) {
        mExecutor = inOrder ? IN_ORDER : EXECUTOR;
    }

    public interface Callback<R> {
        void onComplete(R result);
    }

    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        mExecutor.execute(() -> {
            final R result;
            try {
                result = callable.call();
            } catch (Exception e) {
                Log.e(TAG, "task failed", e);
                return;
            }
            if (callback != null) {
                mHandler.post(() -> callback.onComplete(result));
            }
        });
    }
}
