package app.tasks;

/**
 * Told when a task completes, whether it succeeded or failed.
 */
interface OnCompleteListener<TResult> {
    void onComplete(TaskBase<TResult> task);
}
