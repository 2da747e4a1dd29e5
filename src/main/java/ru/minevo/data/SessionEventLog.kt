/*
 * Keeps a bounded, timestamped in-memory list of event labels, shared app-wide as a singleton.
 * record and snapshot take the same lock, which also guards the SimpleDateFormat.
 */
package ru.minevo.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SessionEventLog @Inject constructor() {
    private val lock = Any()
    private val events = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    init {
        // First entry shows when the log session started.
        record("session started")
    }

    fun record(label: String) {
        synchronized(lock) {
            events.addLast("${timeFormat.format(Date())}  $label")
            // Once the 51st entry arrives, the oldest entry is dropped, so the start entry goes
            // first.
            while (events.size > MAX_EVENTS) {
                events.removeFirst()
            }
        }
    }

    fun snapshot(): List<String> = synchronized(lock) { events.toList() }

    companion object {
        const val MAX_EVENTS = 50
    }
}
