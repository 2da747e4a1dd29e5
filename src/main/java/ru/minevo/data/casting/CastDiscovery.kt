package ru.minevo.data.casting

import android.content.Context
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import ru.minevo.core.model.CastingDevice

/**
 * Discovery of Cast devices for the Default Media Receiver through [MediaRouter]. Must be used on
 * the main thread, as MediaRouter requires.
 */
class CastDiscovery(context: Context) {

    private val router = MediaRouter.getInstance(context)
    private val selector = MediaRouteSelector.Builder()
        .addControlCategory(
            CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID),
        )
        .build()

    /** The Cast devices currently seen, re-emitted on every route change while collected. */
    fun discover(): Flow<List<CastingDevice>> = callbackFlow {
        val callback = object : MediaRouter.Callback() {
            override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
                trySend(devices())
            }

            override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
                trySend(devices())
            }

            override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
                trySend(devices())
            }
        }
        router.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
        trySend(devices())
        awaitClose { router.removeCallback(callback) }
    }

    /** The route of [device] if it is currently seen, else null. */
    fun selectDevice(device: CastingDevice.GoogleCast): MediaRouter.RouteInfo? =
        router.routes.firstOrNull { it.matchesSelector(selector) && castDeviceOf(it)?.deviceId == device.id }

    private fun devices(): List<CastingDevice> =
        router.routes.filter { it.matchesSelector(selector) }.mapNotNull { route ->
            castDeviceOf(route)?.let { CastingDevice.GoogleCast(it.deviceId, it.friendlyName, it.modelName) }
        }

    private fun castDeviceOf(route: MediaRouter.RouteInfo): CastDevice? = CastDevice.getFromBundle(route.extras)
}
