/*
 * Measures wall-clock milliseconds elapsed since start() last recorded System.currentTimeMillis().
 */
package analytics;

public class ElapsedTimer {

    private long startTimeMs;

    public long getElapsedMillis() {

        return System.currentTimeMillis()-startTimeMs;

    }

    public void start() {
        startTimeMs = System.currentTimeMillis();
    }
}
