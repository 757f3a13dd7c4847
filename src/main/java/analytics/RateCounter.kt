package analytics

import collections.RingBuffer
import kotlin.math.max

class RateCounter(maxSize: Int) {
    private val logs = RingBuffer<Long>(maxSize)
    private var maxRate: Float = 0F
    private var currentRate: Float = 0F

    fun currentRate(): Float {
        return currentRate
    }

    fun maxRate(): Float {
        return maxRate
    }

    /**
     * record timestamp
     * @param update true if calculate the rate once and update maxRate
     */
    fun record(update: Boolean) {
        // Locks on logs so adding and updating the rate cannot interleave with rateOverSeconds
        // iterating the buffer.
        synchronized(logs) {
            logs.add(System.currentTimeMillis())

            if (update) {
                // The current rate is the number of timestamps in the last second, this one
                // included.
                val rate = rateOverSeconds(1)
                currentRate = rate
                maxRate = max(maxRate, rate)
            }
        }
    }

    /**
     * Calculate count/second rate for last N seconds without including older data.
     * @return count/second
     */
    fun rateOverSeconds(seconds: Int): Float {
        if (logs.isEmpty()) {
            return 0.toFloat()
        } else {
            // Timestamps at or before this cutoff are excluded. E.g. seconds = 10 at now = 50_000
            // counts logs after 40_000, so 25 of them give 2.5/s.
            val firstStillOnList = System.currentTimeMillis() - seconds * 1000
            synchronized(logs) {
                for (i in 0 until logs.size) {
                    // Assumes oldest-first order: the first entry past the cutoff marks where all
                    // counted entries begin.
                    if (logs[i] > firstStillOnList) {
                        var count = logs.size - i
                        return count.toFloat() / seconds
                    }
                }
            }
            return 0.toFloat()
        }
    }

    /**
     * Calculate the rate (logs / second) between start and endTime.
     * @param start start time in Unix Epoch
     * @param endTimeLimit end time in Unix Epoch
     * @param count number of logs in this time
     * @return logs/second
     */
    private fun rateBetween(start: Long, endTimeLimit: Long, count: Int): Float {
        val delta = endTimeLimit - start
        // A zero or negative span returns 0 instead of dividing by zero. E.g. 30 logs over 15_000
        // ms gives 2.0/s.
        return if (delta > 0) count / (delta / 1000.0f) else 0.toFloat()
    }

    /**
     * return rate between oldest log and current time.
     * rate = count / (currentTime - oldestLog)
     * @param oldestLog oldest log in Unix Epoch
     * @param count count
     * @return rate (count / second)
     */
    private fun rateSince(oldestLog: Long, count: Int): Float {
        val endTimeLimit = System.currentTimeMillis()
        return rateBetween(oldestLog, endTimeLimit, count)
    }

    /**
     * How long has passed since oldest log in seconds
     * @return time in seconds
     */
    private fun secondsSinceOldest(): Long {
        return if (logs.isEmpty()) {
            0
        } else {
            val oldest = System.currentTimeMillis()
            val oldestLog: Long = logs.first()
            val delta = oldest - oldestLog
            delta / 1000
        }
    }

    /**
     * how many logs are in this counter.
     *
     * @return count.
     */
    fun count(): Int {
        return logs.size
    }

    /**
     * return rate between oldest log and current time.
     * rate = count / (currentTime - oldestLog)
     *
     * @return rate (count / second)
     */
    fun rateSinceOldest(): Float {
        return if (logs.isEmpty()) {
            0F
        } else {
            val first = logs.first()
            rateSince(first, logs.size)
        }
    }

    override fun toString(): String {
        if (logs.isEmpty()) {
            return "no logs"
        } else {
            var secondsSince = secondsSinceOldest()
            val time = StringBuilder()
            // E.g. 125 seconds is shown as "2m5s".
            if (secondsSince >= 60) {
                time.append(secondsSince / 60).append('m')
                secondsSince %= 60
            }
            time.append(secondsSince).append('s')

            return "Count: ${count()}, Max Rate: ${maxRate()}/s, Current Rate: ${currentRate()}/s, " +
                    "${rateOverSeconds(10)}/10s, ${rateOverSeconds(60)}/m, ${rateSinceOldest()}/$time"
        }
    }
}
