/*
 * Pairs a completion listener with the executor it was added with. onComplete wraps the listener
 * call in a Runnable and hands it to that executor, so the executor decides when the listener runs
 * and on which thread.
 */
package app.tasks;

import java.util.concurrent.Executor;

/**
 * Runs a completion listener on the executor it was added with.
 */
final class ExecutorListenerWrapper<TResult> {
    private final Executor executor;
    private final OnCompleteListener<TResult> listener;

    ExecutorListenerWrapper(Executor executor, OnCompleteListener<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    void onComplete(final TaskBase<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(task);
            }
        });
    }
}
