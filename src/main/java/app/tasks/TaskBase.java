package app.tasks;

import java.util.concurrent.Executor;

/**
 * An operation that completes later, with a result or an exception.
 */
abstract class TaskBase<TResult> {

    public abstract Exception getException();

    /**
     * The listener runs on the executor once the task is complete.
     */
    public abstract TaskBase<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> onCompleteListener);

    public abstract boolean isSuccessful();
}
