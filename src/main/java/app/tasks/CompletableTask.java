/*
 * A task whose outcome can be recorded only once. setResult and setException throw if an outcome
 * already exists, while trySetResult and trySetException return false instead. Each setter records
 * the outcome and sets complete inside synchronized (lock), then calls listeners.flush(this) after
 * leaving the block, so whatever flush runs does not hold the lock. addOnCompleteListener queues a
 * listener paired with its executor and flushes straight away when the task is already complete.
 */
package app.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

final class CompletableTask<TResult> extends TaskBase<TResult> {
    private boolean complete;
    private volatile boolean canceled;
    private Exception exception;
    private TResult result;
    private final Object lock = new Object();
    private final ListenerQueue<TResult> listeners = new ListenerQueue<>();

    /**
     * Throws IllegalStateException once an outcome is recorded; callers run it inside synchronized
     * (lock), so the check and the following complete = true cannot interleave with another
     * setter.
     */
    private void checkNotComplete() {
        Preconditions.checkState(!complete, "Task is already complete");
    }

    private void flushListeners() {
        synchronized (lock) {
            // While incomplete, a newly queued listener stays queued until a setter's flush; once
            // complete, a late listener is flushed here without waiting.
            if (!complete) {
                return;
            }
        }
        listeners.flush(this);
    }

    @Override
    public final Exception getException() {
        Exception exception;
        synchronized (lock) {
            exception = this.exception;
        }
        return exception;
    }

    @Override
    public final TaskBase<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> onCompleteListener) {
        listeners.add(new ExecutorListenerWrapper(executor, onCompleteListener));
        flushListeners();
        return this;
    }

    public final void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        Object obj = lock;
        synchronized (obj) {
            checkNotComplete();
            complete = true;
            this.exception = exception;
        }
        listeners.flush(this);
    }

    public final void setResult(TResult tResult) {
        Object obj = lock;
        synchronized (obj) {
            checkNotComplete();
            complete = true;
            result = tResult;
        }
        listeners.flush(this);
    }

    @Override
    public final boolean isSuccessful() {
        // Success needs completion, no cancel flag and no exception, so setResult(null) still
        // makes this true while setException(e) makes it false.
        boolean z = false;
        synchronized (lock) {
            if (!complete) {
            } else if (canceled) {
            } else if (exception == null) {
                z = true;
            }
        }
        return z;
    }

    /**
     * The completion check and the assignment share one lock, so when producers race, the first
     * call gets true and triggers the flush and every later call gets false.
     */
    public final boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        Object obj = lock;
        synchronized (obj) {
            if (complete) {
                return false;
            }
            complete = true;
            this.exception = exception;
        }
        listeners.flush(this);
        return true;
    }

    public final boolean trySetResult(TResult tResult) {
        Object obj = lock;
        synchronized (obj) {
            if (complete) {
                return false;
            }
            complete = true;
            result = tResult;
        }
        listeners.flush(this);
        return true;
    }
}
