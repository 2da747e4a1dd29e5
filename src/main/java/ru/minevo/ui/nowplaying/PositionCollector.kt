package ru.minevo.ui.nowplaying

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class PositionCollector<T>(
    private val lastPositionMs: MutableLongState,
    private val sliderValue: MutableState<Float?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws ClassCastException unless T is a Number; fractional positions truncate toward
        // zero.
        val pos = (value as Number).toLong()
        // Position jumped back by more than a second: clear the slider override
        if (1000 + pos < lastPositionMs.longValue) {
            sliderValue.value = null
        }
        // Stored after the check, so 5000 then 3500 clears the slider.
        lastPositionMs.longValue = pos
    }
}
