/*
 * next() cycles the repeat modes OFF, ONE, ALL, then back to OFF.
 */
package ru.minevo.core.model

enum class RepeatMode {
    OFF,
    ONE,
    ALL;

    fun next(): RepeatMode = when (this) {
        OFF -> ONE
        ONE -> ALL
        ALL -> OFF
    }
}
