package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Listeners waiting for a task. A flush hands each queued listener the task once, in the order
 * they were added, and empties the queue.
 */
final class ListenerQueue<TResult> {
    private final Object lock = new Object();
    private final Queue<ExecutorListenerWrapper<TResult>> queue = new ArrayDeque<>();
    private boolean flushing;

    void add(ExecutorListenerWrapper<TResult> listener) {
        synchronized (lock) {
            queue.add(listener);
        }
    }

    /**
     * A flush that starts while another is running leaves the listeners to that one.
     */
    void flush(TaskBase<TResult> task) {
        synchronized (lock) {
            if (flushing) {
                return;
            }
            flushing = true;
        }
        while (true) {
            ExecutorListenerWrapper<TResult> next;
            synchronized (lock) {
                next = queue.poll();
                if (next == null) {
                    flushing = false;
                    return;
                }
            }
            next.onComplete(task);
        }
    }
}
