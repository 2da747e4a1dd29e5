package ru.minevo.ui.playerpanel

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

private class ExpandableDragHandler(
    private val onExpandedChange: (Boolean) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // dragAmount is one move event's delta in pixels, so the deltas are summed over
        // each gesture before being compared with 20dp.
        var total = 0f
        detectVerticalDragGestures(
            onDragStart = { total = 0f },
            onDragEnd = {},
            onDragCancel = {},
            onVerticalDrag = { _, dragAmount ->
                total += dragAmount
                // A downward drag of more than 20dp collapses the panel; an upward one expands it
                if (total > 20.dp.toPx()) onExpandedChange(false)
                else if (total < -20.dp.toPx()) onExpandedChange(true)
            },
        )
    }
}
