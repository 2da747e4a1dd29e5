/*
 * Runs a sleep countdown that ends after a chosen number of minutes and then calls a callback.
 * start records an absolute end time, publishes it through two state flows, saves it to a
 * preferences store and starts a loop that recomputes the remaining time from the wall clock every
 * 250 ms. cancel and expiry clear the flows, the tick job and the saved entry. restoreIfNeeded
 * reloads a saved timer after a process restart and resumes it only if its end time is still
 * ahead.
 */
package ru.minevo.playback

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.minevo.core.model.SleepTimerAction
import ru.minevo.core.model.SleepTimerState

@Singleton
class SleepTimerManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "sleep_timer")

    /**
     * The SupervisorJob keeps a failing child, such as a store write, from cancelling the scope
     * and the other coroutines in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var tickJob: Job? = null

    private val _remainingMs = MutableStateFlow<Long?>(null)
    val remainingMs: StateFlow<Long?> = _remainingMs.asStateFlow()

    private val _currentState = MutableStateFlow<SleepTimerState?>(null)
    val currentState: StateFlow<SleepTimerState?> = _currentState.asStateFlow()

    var onTimerExpired: (() -> Unit)? = null

    fun start(minutes: Int, action: SleepTimerAction) {
        // Stops any running tick loop and resets the flows, so only one timer exists at a time.
        cancel()
        // The Long literal keeps the product from overflowing Int. For example, 15 minutes gives
        // 900_000 ms.
        val totalMs = minutes * 60_000L
        val endTimestamp = System.currentTimeMillis() + totalMs
        val state = SleepTimerState(
            endTimestamp = endTimestamp,
            totalMs = totalMs,
            action = action,
        )
        _currentState.value = state
        _remainingMs.value = totalMs
        persist(state)
        startTicking()
    }

    fun cancel() {
        tickJob?.cancel()
        tickJob = null
        _currentState.value = null
        _remainingMs.value = null
        clearPersisted()
    }

    fun restoreIfNeeded() {
        scope.launch {
            val persisted = loadPersisted()
            val now = System.currentTimeMillis()
            // If the timer ended while the process was gone, for example at 10:00 with a restore
            // at 10:05, the entry is only cleared and onTimerExpired is not called.
            if (persisted == null || now >= persisted.endTimestamp) {
                // Nothing saved, or the timer already expired while the process was dead
                clearPersisted()
                return@launch
            }
            _currentState.value = persisted
            _remainingMs.value = persisted.endTimestamp - now
            startTicking()
        }
    }

    private fun startTicking() {
        tickJob?.cancel()
        tickJob = scope.launch {
            // The state is read once, so the loop counts down to the end time of the timer that
            // was current at launch.
            val state = _currentState.value ?: return@launch
            while (true) {
                val remaining = state.endTimestamp - System.currentTimeMillis()
                // A tick that lands 100 ms past the end publishes 0 rather than -100.
                _remainingMs.value = remaining.coerceAtLeast(0L)
                if (remaining <= 0L) {
                    expire()
                    break
                }
                // Expiry is detected up to about 250 ms after the end time.
                delay(250L)
            }
        }
    }

    private fun expire() {
        // This runs inside tickJob itself. Cancelling it only takes effect at the next suspension
        // point, so the remaining lines, including the callback, still run.
        tickJob?.cancel()
        tickJob = null
        _currentState.value = null
        _remainingMs.value = null
        clearPersisted()
        // The flows are already null when the callback runs.
        onTimerExpired?.invoke()
    }

    // --- Persistence ---

    private fun persist(state: SleepTimerState) {
        scope.launch {
            context.dataStore.edit { prefs ->
                prefs[KEY_END_TIMESTAMP] = state.endTimestamp
                prefs[KEY_TOTAL_MS] = state.totalMs
                prefs[KEY_ACTION] = state.action.name
            }
        }
    }

    private fun clearPersisted() {
        scope.launch {
            context.dataStore.edit { it.clear() }
        }
    }

    private suspend fun loadPersisted(): SleepTimerState? {
        val prefs = context.dataStore.data.first()
        // A missing key on any field is treated as no saved timer.
        val endTimestamp = prefs[KEY_END_TIMESTAMP] ?: return null
        val totalMs = prefs[KEY_TOTAL_MS] ?: return null
        val actionName = prefs[KEY_ACTION] ?: return null
        // An action name that no longer matches an enum constant falls back to PAUSE.
        val action = runCatching { SleepTimerAction.valueOf(actionName) }.getOrElse {
            SleepTimerAction.PAUSE
        }
        return SleepTimerState(
            endTimestamp = endTimestamp,
            totalMs = totalMs,
            action = action,
        )
    }

    companion object {
        private val KEY_END_TIMESTAMP = longPreferencesKey("end_timestamp")
        private val KEY_TOTAL_MS = longPreferencesKey("total_ms")
        private val KEY_ACTION = stringPreferencesKey("action")
    }
}
