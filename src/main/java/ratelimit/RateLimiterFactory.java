package ratelimit;

/**
 * Makes the rate limiters that the tile downloads share.
 */
public final class RateLimiterFactory {

    private RateLimiterFactory() {
    }

    /**
     * A limiter of permitsPerSecond that saves up to burstSeconds worth of unused permits.
     */
    public static SmoothRateLimiter create(int permitsPerSecond, int burstSeconds) {
        return new SmoothRateLimiter(permitsPerSecond, burstSeconds);
    }
}
