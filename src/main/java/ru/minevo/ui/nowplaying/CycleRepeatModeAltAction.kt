/*
 * Wraps cycleRepeatMode as a function, the same call as CycleRepeatModeAction.
 */
package ru.minevo.ui.nowplaying

class CycleRepeatModeAltAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cycleRepeatMode()
    }
}
