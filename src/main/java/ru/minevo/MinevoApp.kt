/*
 * Applies the saved language before any resources are read, then syncs the USB-attach launch
 * component with the stored audio setting. attachBaseContext reads the language code from the
 * "app_locale" preferences, with "en" as the default, and initialises AppLocale. It keeps the
 * wrapped context so that getResources can return localized resources. onCreate reads the language
 * again, then starts an IO coroutine that passes the setting's first value to
 * UsbAttachComponentState.apply.
 */
package ru.minevo

import android.app.Application
import android.content.Context
import android.content.res.Resources
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.minevo.ui.AppLocale
import ru.minevo.ui.theme.AudioSettingsEntryPoint
import ru.minevo.usb.UsbAttachComponentState

@HiltAndroidApp
class MinevoApp : Hilt_MinevoApp() {

    /**
     * Сохранённый контекст с применённой локалью, полученный из attachBaseContext.
     * Используется в [getResources].
     */
    private var localeBaseContext: Context? = null

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the other jobs launched
     * in this scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun attachBaseContext(base: Context?) {
        // With a null base, AppLocale still gets "en" so it is initialised before anything uses
        // it.
        if (base != null) {
            // Синхронное чтение языка из SharedPreferences.
            val langCode = base.getSharedPreferences("app_locale", Context.MODE_PRIVATE)
                .getString("language_code", "en") ?: "en"
            AppLocale.init(langCode)
            val localeWrapped = AppLocale.wrap(base)
            super.attachBaseContext(localeWrapped ?: base)
            // This is assigned only after super.attachBaseContext, so any getResources call made
            // during attachment falls back to super.getResources.
            localeBaseContext = localeWrapped ?: base
        } else {
            AppLocale.init("en")
            super.attachBaseContext(base)
        }
    }

    /**
     * Возвращает ресурсы с применённой локалью, если они доступны;
     * иначе — стандартные ресурсы приложения.
     */
    override fun getResources(): Resources =
        localeBaseContext?.let { ctx ->
            AppLocale.localizedResources(ctx)
        }
            ?: super.getResources()

    override fun onCreate() {
        super.onCreate()
        // Инициализируем AppLocale.
        val langCode = getSharedPreferences("app_locale", Context.MODE_PRIVATE)
            .getString("language_code", "en") ?: "en"
        // Uses the same preference file, key and default as attachBaseContext, so the two reads
        // must be changed together.
        AppLocale.init(langCode)
        val settings = EntryPointAccessors.fromApplication(
            this,
            AudioSettingsEntryPoint::class.java,
        ).audioSettings()

        // Применяем настройку автозапуска при подключении USB.
        appScope.launch {
            // first() suspends until the setting's flow emits and applies only that one value, so
            // later changes to the setting are not picked up here.
            UsbAttachComponentState.apply(
                this@MinevoApp,
                settings.usbAttachLaunchEnabled.first(),
            )
        }
    }
}
