/*
 * Holds a sleep timer's end timestamp, total length and action.
 */
package ru.minevo.core.model

data class SleepTimerState(
    val endTimestamp: Long,
    val totalMs: Long,
    val action: SleepTimerAction,
)
