/*
 * Wraps toggleVinylShowFullCover, the same call as ToggleVinylShowFullCoverAction.
 */
package ru.minevo.ui.nowplaying

class ToggleVinylShowFullCoverAltAction(private val viewModel: NowPlayingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleVinylShowFullCover()
    }
}
