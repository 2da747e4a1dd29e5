/*
 * A Compose DisposableEffect returns this, so dispose runs when the effect leaves composition or
 * restarts with new keys.
 */
package ru.minevo.ui.nowplaying

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// On dispose: detach the lifecycle observer and stop analysis
class ObserverDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: NowPlayingViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // After removal, the observer gets no more lifecycle events.
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.setAnalysisEnabled(false)
    }
}
