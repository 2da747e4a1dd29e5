/*
 * Wraps the view model's next call as a no-argument function.
 */
package ru.minevo.ui.nowplaying

class NextAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.next()
    }
}
