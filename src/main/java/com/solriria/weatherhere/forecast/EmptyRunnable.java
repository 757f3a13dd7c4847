package com.solriria.weatherhere.forecast;

/**
 * A Runnable that does nothing.
 */
class EmptyRunnable implements Runnable {
    /**
     * Stands in wherever a Runnable is required but no action is wanted.
     */
    @Override
    public void run() {
        // Empty.
    }
}
