/*
 * Hosts the app's Compose UI through AppRoot, starting from a base context that AppLocale has
 * wrapped. onCreate installs the splash screen and keeps it visible while an atomic flag is true.
 * A lifecycle coroutine clears that flag after a fixed minimum delay. On Android 13 and newer it
 * also asks for notification permission before setting the content.
 */
package ru.minevo

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.minevo.ui.AppLocale
import ru.minevo.ui.AppRoot

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    override fun attachBaseContext(newBase: Context?) {
        // A null newBase is passed on as null, and if AppLocale.wrap returns null the unwrapped
        // context is used instead.
        val base = newBase?.let { AppLocale.wrap(it) } ?: newBase
        super.attachBaseContext(base)
    }

    /**
     * Starts true so the splash stays up, and is set to false once, after SPLASH_MIN_DURATION_MS.
     */
    private val keepSplashScreen = AtomicBoolean(true)

    /**
     * Запрос разрешения POST_NOTIFICATIONS (Android 13+).
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Результат не используется.
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library expects.
        installSplashScreen().setKeepOnScreenCondition { keepSplashScreen.get() }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // Держим splash минимум SPLASH_MIN_DURATION_MS.
        lifecycleScope.launch {
            // With 500 ms, the splash lasts at least half a second even if the first frame is
            // ready sooner.
            delay(SPLASH_MIN_DURATION_MS)
            keepSplashScreen.set(false)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            AppRoot()
        }
    }

    companion object {
        private const val SPLASH_MIN_DURATION_MS = 500L
    }
}
