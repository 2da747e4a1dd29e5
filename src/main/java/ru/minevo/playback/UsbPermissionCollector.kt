/*
 * Collector of String-to-Boolean maps that ignores each map's contents and always calls
 * resumeAfterUsbPermission on the adapter.
 */
package ru.minevo.playback

import kotlinx.coroutines.flow.FlowCollector

// ─── USB permission listener ──────────────────────────────────────────────────

internal class UsbPermissionCollector(
    private val adapter: EnginePlayerAdapter,
) : FlowCollector<Map<String, Boolean>> {
    override suspend fun emit(value: Map<String, Boolean>) {
        adapter.resumeAfterUsbPermission()
    }
}
