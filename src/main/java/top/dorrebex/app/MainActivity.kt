package top.dorrebex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import top.dorrebex.app.ui.ContextScreen
import top.dorrebex.app.ui.L
import top.dorrebex.app.ui.LoginScreen
import top.dorrebex.app.ui.SettingsScreen
import top.dorrebex.app.ui.SmertTheme
import top.dorrebex.app.ui.themeById

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = Store(applicationContext)
        // Both language holders are set before setContent, so the first frame and any early API
        // call use the stored language.
        Api.lang = store.lang
        L.lang.value = store.lang
        setContent {
            val app = remember { AppState(store) }
            SmertTheme(app.themeId.value) {
                // Edge-to-edge: system bars are transparent and the app
                // background shows through them.
                val view = LocalView.current
                val isDark = themeById(app.themeId.value).isDark

                // Keyed on the theme id, so the bar setup re-runs on each theme switch.
                LaunchedEffect(app.themeId.value) {
                    themeById(app.themeId.value)
                    // Zero is fully transparent ARGB, which lets the themed background draw behind
                    // both bars.
                    window.statusBarColor = 0.toInt()
                    window.navigationBarColor = 0.toInt()
                    WindowCompat.getInsetsController(window, view).apply {
                        // Light themes need dark bar icons and dark themes need light ones, so the
                        // flag is the inverse of isDark.
                        isAppearanceLightStatusBars = !isDark
                        isAppearanceLightNavigationBars = !isDark
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = themeById(app.themeId.value).bg
                ) {
                    // Keyed on Unit, so this runs once when the Surface first enters composition,
                    // not on every recomposition. Models and balance are only fetched with a
                    // non-blank key, but projects always load.
                    LaunchedEffect(Unit) {
                        if (store.apiKey.isNotBlank()) {
                            app.loadModels()
                            app.refreshBalance()
                        }
                        app.refreshProjects()
                        // Falls back to the first project only when none is selected; with an
                        // empty project list the selection stays null.
                        if (app.currentProjectId.value == null) {
                            app.currentProjectId.value = app.projects.value.firstOrNull()?.id
                        }
                    }
                    AnimatedContent(
                        targetState = app.screen.value,
                        transitionSpec = {
                            (fadeIn(tween(220)) + slideInHorizontally(tween(220)) { it / 12 })
                                .togetherWith(fadeOut(tween(180)) + slideOutHorizontally(tween(180)) { -it / 12 })
                        },
                        label = "screen"
                    ) { s ->
                        when (s) {
                            is Screen.Login -> LoginScreen(app)
                            is Screen.Chat -> ChatHost(app)
                            is Screen.Settings -> SettingsScreen(app)
                            is Screen.Context -> ContextScreen(app)
                        }
                    }
                }
            }
        }
    }
}
