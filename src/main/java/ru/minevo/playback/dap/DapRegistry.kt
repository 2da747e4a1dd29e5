/*
 * Asks each controller in list order and returns the first matching one's spec, or null if none
 * match, so the first entry wins when both match.
 */
package ru.minevo.playback.dap

object DapRegistry {
    private val controllers: List<DapDacController> = listOf(FiiODapController, IbaDapController)

    fun dsdWireSpec(): DsdWireSpec? =
        controllers.firstOrNull { it.matches() }?.dsdWireSpec()
}
