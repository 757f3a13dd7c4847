/*
 * Checks that RingBuffer keeps only its newest entries, and what a RateCounter of size 5 reports
 * after eight quick records.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import collections.RingBuffer;

public class RateCounterTest {

    @Test
    public void bufferKeepsTheNewestAndTheRateCountsTheLastSecond() {
        RingBuffer<Integer> buffer = new RingBuffer<>(3);
        for (int i = 1; i <= 5; i++) buffer.add(i);
        assertEquals(Arrays.asList(3, 4, 5), buffer);

        RateCounter counter = new RateCounter(5);
        for (int i = 0; i < 8; i++) counter.record(true);
        assertEquals(5, counter.count());
        assertEquals(5f, counter.currentRate(), 0);
        assertEquals(5f, counter.maxRate(), 0);
        // Five kept records over ten seconds give 5 / 10 = 0.5.
        assertEquals(0.5f, counter.rateOverSeconds(10), 0);
    }
}
