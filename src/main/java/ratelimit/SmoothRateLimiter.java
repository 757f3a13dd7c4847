package ratelimit;

import java.util.concurrent.TimeUnit;

/**
 * Hands out permits at a steady rate. Permits left unused while idle are saved, up to a burst, and
 * taken first; with no burst the permits are evenly spaced.
 */
public class SmoothRateLimiter {

    private final double intervalNanos;
    private final double maxStoredPermits;
    private double storedPermits;
    // The time at which the next permit is free.
    private long nextFreeNanos = System.nanoTime();

    SmoothRateLimiter(double permitsPerSecond, double maxBurstSeconds) {
        intervalNanos = TimeUnit.SECONDS.toNanos(1) / permitsPerSecond;
        maxStoredPermits = maxBurstSeconds * permitsPerSecond;
    }

    /**
     * Takes a permit, waiting as long as it takes.
     */
    public void acquire() {
        long wait;
        synchronized (this) {
            wait = reserve(System.nanoTime());
        }
        sleep(wait);
    }

    /**
     * Takes a permit if one is free within the timeout, waiting for it; otherwise returns false at
     * once.
     */
    public boolean tryAcquire(long timeout, TimeUnit unit) {
        long wait;
        synchronized (this) {
            long now = System.nanoTime();
            if (nextFreeNanos - now > unit.toNanos(timeout)) {
                return false;
            }
            wait = reserve(now);
        }
        sleep(wait);
        return true;
    }

    /**
     * Books the next permit and returns how long the caller waits for it. A saved permit costs no
     * time; otherwise the permit after this one is pushed back by one interval.
     */
    private long reserve(long now) {
        if (now > nextFreeNanos) {
            storedPermits = Math.min(maxStoredPermits, storedPermits + (now - nextFreeNanos) / intervalNanos);
            nextFreeNanos = now;
        }
        long wait = nextFreeNanos - now;
        double fromStored = Math.min(1, storedPermits);
        storedPermits -= fromStored;
        nextFreeNanos += (long) ((1 - fromStored) * intervalNanos);
        return wait;
    }

    private static void sleep(long nanos) {
        if (nanos <= 0) {
            return;
        }
        try {
            TimeUnit.NANOSECONDS.sleep(nanos);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
