/*
 * The two actions a sleep timer can hold: PAUSE or STOP.
 */
package ru.minevo.core.model

enum class SleepTimerAction { PAUSE, STOP }
