/*
 * Keeps one timer state per id in a concurrent map and records a start time in elapsed-realtime
 * nanoseconds whenever track is called with restart true.
 */
package analytics

import android.os.SystemClock

import java.util.concurrent.ConcurrentHashMap

class EventTimer {
    private val timers = ConcurrentHashMap<String, TimerState>()

    private class TimerState {
        var restart = false
        var startTime = 0L
        var running = false
    }

    fun resetAll() {
        timers.values.forEach { t ->
            t.running = true
        }
    }

    fun track(id: String, restart: Boolean): Long {
        // An unknown id gets a fresh state, so calling track with restart false returns 0 for it.
        val t = timers[id] ?: TimerState()

        t.restart = restart

        if (restart) {
            t.running = false
            t.startTime = SystemClock.elapsedRealtimeNanos()
        }

        timers[id] = t

        return t.startTime
    }

    fun isRunning(id: String): Boolean {
        return timers[id]?.running ?: false
    }
}
