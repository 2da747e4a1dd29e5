/*
 * Supplies the Cast framework with options that name a fixed receiver application ID and add no
 * session providers beyond the defaults.
 */
package ru.minevo.data.casting

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Опции Cast Framework. Используется стандартный
 * Default Media Receiver (`CC1AD845`).
 */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .build()

    /**
     * Returning null means no additional session providers are registered.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
