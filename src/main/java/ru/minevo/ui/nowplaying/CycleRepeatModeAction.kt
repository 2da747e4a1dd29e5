/*
 * Wraps the view model's cycleRepeatMode call as a no-argument function.
 */
package ru.minevo.ui.nowplaying

class CycleRepeatModeAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cycleRepeatMode()
    }
}
