package ru.minevo.ui.playerpanel

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

private class ExpandableDragHandler(
    private val onExpandedChange: (Boolean) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // dragAmount is one move event's delta in pixels, so only a single step over 20dp
        // collapses the panel. Slow drags never add up, and nothing here expands.
        detectVerticalDragGestures(
            onDragEnd = {},
            onDragCancel = {},
            onVerticalDrag = { _, dragAmount ->
                // A downward drag of more than 20dp collapses the panel
                if (dragAmount > 20.dp.toPx()) onExpandedChange(false)
            },
        )
    }
}
