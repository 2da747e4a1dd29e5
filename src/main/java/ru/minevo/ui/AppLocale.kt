package ru.minevo.ui

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

object AppLocale {

    data class Language(
        val code: String,
    )

    private val supported = listOf(
        Language("en"),
        Language("ru"),
        Language("zh"),
        Language("es"),
        Language("hi"),
    )

    /**
     * Volatile so every thread sees the last init(); only init() changes it.
     */
    @Volatile
    var currentCode: String = "en"
        private set

    fun init(code: String) {
        currentCode = code
        // Also sets the JVM default locale, so Locale-dependent formatting follows the app
        // language.
        Locale.setDefault(Locale.forLanguageTag(code))
    }

    fun getSupportedLanguages(): List<Language> = supported

    /**
     * Returns a context based on [context] with the app locale applied.
     */
    fun wrap(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        val locale = Locale.forLanguageTag(currentCode)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    /**
     * Returns a [Resources] instance that reflects the currently selected app language,
     * regardless of the device locale. Cached between calls and invalidated when [currentCode]
     * changes.
     */
    fun localizedResources(base: Context): Resources {
        // The code is read once, so the cache check and the stored code use the same value even if
        // init() runs meanwhile.
        val code = currentCode
        val cached = cachedResources
        if (cached != null && cachedResourcesCode == code) return cached
        val fresh = wrap(base).resources
        cachedResources = fresh
        cachedResourcesCode = code
        return fresh
    }

    @Volatile private var cachedResources: Resources? = null
    @Volatile private var cachedResourcesCode: String? = null
}
