/*
 * Sets up the app's only activity. It builds a Store, copies its language into Api and L, and
 * shows a Compose tree themed by AppState's theme id. That tree switches between four screens
 * based on AppState.screen. On first composition it loads models and balance only when a non-blank
 * key is stored, then refreshes projects and selects the first one if none is selected. Helpers
 * group digits, turn request failures into user messages, and host a chat-list panel whose
 * position is an Animatable offset kept in step with AppState.drawerOpen.
 */
package top.dorrebex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import java.util.Locale
import kotlinx.coroutines.launch
import top.dorrebex.app.ui.ChatListPanel
import top.dorrebex.app.ui.ChatScreen
import top.dorrebex.app.ui.ContextScreen
import top.dorrebex.app.ui.L
import top.dorrebex.app.ui.LoginScreen
import top.dorrebex.app.ui.SettingsScreen
import top.dorrebex.app.ui.SmertTheme
import top.dorrebex.app.ui.themeById

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Store gets the application context rather than the activity, so it is not tied to this
        // activity instance.
        val store = Store(applicationContext)
        // The language is set before setContent, so the first composition and the first requests
        // already use the stored language.
        Api.lang = store.lang
        L.lang.value = store.lang
        setContent {
            // remember keeps one AppState across recompositions, but a recreated activity builds a
            // new one from the same Store.
            val app = remember { AppState(store) }
            SmertTheme(app.themeId.value) {
                // Edge-to-edge: system bars are transparent and the app
                // background shows through them.
                val view = LocalView.current
                val isDark = themeById(app.themeId.value).isDark

                // This is keyed on the theme id, so switching themes reruns it. Bars become fully
                // transparent (ARGB 0), and dark bar icons are used only for light themes.
                LaunchedEffect(app.themeId.value) {
                    window.statusBarColor = 0
                    window.navigationBarColor = 0
                    WindowCompat.getInsetsController(window, view).apply {
                        isAppearanceLightStatusBars = !isDark
                        isAppearanceLightNavigationBars = !isDark
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = themeById(app.themeId.value).bg
                ) {
                    // Unit as the key makes this run once when the Surface enters composition.
                    // refreshProjects comes before firstOrNull, so the default project is chosen
                    // from the freshly loaded list.
                    LaunchedEffect(Unit) {
                        if (store.apiKey.isNotBlank()) {
                            app.loadModels()
                            app.refreshBalance()
                        }
                        app.refreshProjects()
                        if (app.currentProjectId.value == null) {
                            app.currentProjectId.value = app.projects.value.firstOrNull()?.id
                        }
                    }
                    // The incoming screen fades in over 220 ms while sliding in from a twelfth of
                    // the width to the right, e.g. 90 px on a 1080 px screen. The outgoing screen
                    // fades over 180 ms while sliding the same fraction to the left.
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

/** Число с разделением разрядов пробелом: 1234567 → «1 234 567». */
fun formatNum(n: Long): String =
    String.format(Locale("ru"), "%,d", n).replace(',', ' ')

/** Понятное пользователю сообщение об ошибке запроса. */
fun humanError(e: Throwable): String =
    if (e is ApiException) {
        // 401 and 403 mean a bad key, 402 means no tokens left, 429 means throttling, and any 5xx
        // means the server is busy. Other codes show the code plus at most 120 characters of the
        // message. Any non-ApiException is reported as a connection failure.
        when (e.code) {
            401, 403 -> "Ключ не подходит — проверь его в кабинете"
            402 -> "Токены закончились. Пополни баланс на api-service.example"
            429 -> "Слишком много запросов — подожди немного"
            in 500..599 -> "Сервер занят, попробуй ещё раз"
            else -> "Ошибка ${e.code}: ${e.message?.take(120) ?: ""}"
        }
    } else {
        "Нет связи с сервером. Проверь интернет"
    }

/**
 * Хост чата с выезжающей слева панелью списка чатов. Панель открывается
 * свайпом от левого края экрана и закрывается свайпом по самой панели.
 */
@Composable
fun ChatHost(app: AppState) {
    // Drag callbacks are not suspending, so offset animations are launched in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()
    // The offset in pixels is 0 when the panel is hidden and wPx when it is fully open. It is
    // remembered outside BoxWithConstraints, so a width change does not reset it.
    val offsetX = remember { Animatable(0f) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val w = maxWidth
        val wPx = with(LocalDensity.current) { w.toPx() }
        val open = app.drawerOpen.value

        // Реагируем на drawerOpen → анимируем панель к wPx или к 0.
        LaunchedEffect(open, wPx) {
            val target = if (open) wPx else 0f
            offsetX.animateTo(target, tween(280, easing = FastOutSlowInEasing))
        }

        // Основной контент чата.
        ChatScreen(app)

        // Боковая область для свайпа «слева направо» — открывает панель,
        // когда она закрыта. Только 32dp тонкой полоски у левого края.
        if (!open) {
            // The edge strip exists only while the panel is closed, so it leaves composition once
            // drawerOpen becomes true.
            Box(
                Modifier
                    .fillMaxHeight()
                    .width(32.dp)
                    .align(Alignment.CenterStart)
                    .pointerInput(wPx) {
                        var lastTime = 0L
                        var velocity = 0f
                        // On release, a rightward fling faster than 600 px/s opens the panel and a
                        // leftward one faster than 600 px/s closes it. Otherwise the panel opens
                        // past 30% of the width: with wPx 1000, offset 350 opens and offset 250
                        // closes.
                        detectHorizontalDragGestures(
                            onDragStart = {
                                velocity = 0f
                                lastTime = System.nanoTime()
                            },
                            onDragEnd = {
                                val threshold = wPx * 0.3f
                                val open = velocity > 600f || (velocity >= -600f && offsetX.value > threshold)
                                app.drawerOpen.value = open
                                scope.launch { offsetX.animateTo(if (open) wPx else 0f, tween(240, easing = FastOutSlowInEasing)) }
                            },
                            onHorizontalDrag = { change, drag ->
                                change.consume()
                                val now = System.nanoTime()
                                val dt = (now - lastTime) / 1e9f
                                if (dt > 0f) {
                                    // Velocity comes from the last drag event only. For example,
                                    // 12 px in 0.01 s gives 1200 px/s. Each drag step snaps the
                                    // offset, clamped to 0..wPx.
                                    velocity = drag / dt   // px/sec; положительное = вправо
                                }
                                lastTime = now
                                scope.launch { offsetX.snapTo((offsetX.value + drag).coerceIn(0f, wPx)) }
                            },
                        )
                    }
            )
        }

        // Доля открытия панели: 0 — убрана, 1 — открыта целиком.
        val scrim = if (wPx > 0f) (offsetX.value / wPx).coerceIn(0f, 1f) else 0f
        // Панель слева: при offsetX = 0 она у левого края (x = -w), при wPx — у нуля.
        if (scrim > 0f) {
            // The panel is shifted left by wPx minus the offset, so with wPx 1000 and offset 400
            // it sits at −600 and 40% of it is visible. It is composed only while that fraction is
            // above zero.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { translationX = offsetX.value - wPx }
                    .pointerInput(wPx) {
                        // Свайп справа налево по панели = закрыть её.
                        var velocity = 0f
                        var lastTime = 0L
                        // Closing uses a 55% threshold with the same fling rule. With wPx 1000, a
                        // slow drag that leaves the offset at 550 or less closes the panel, so
                        // dragging about 45% to the left is enough.
                        detectHorizontalDragGestures(
                            onDragStart = { velocity = 0f; lastTime = System.nanoTime() },
                            onDragEnd = {
                                val threshold = wPx * 0.55f
                                val open = velocity > 600f || (velocity >= -600f && offsetX.value > threshold)
                                app.drawerOpen.value = open
                                scope.launch { offsetX.animateTo(if (open) wPx else 0f, tween(240, easing = FastOutSlowInEasing)) }
                            },
                            onHorizontalDrag = { change, drag ->
                                change.consume()
                                val now = System.nanoTime()
                                val dt = (now - lastTime) / 1e9f
                                if (dt > 0f) velocity = drag / dt
                                lastTime = now
                                scope.launch { offsetX.snapTo((offsetX.value + drag).coerceIn(0f, wPx)) }
                            },
                        )
                    }
            ) {
                // The panel's close callback only clears drawerOpen, and the effect keyed on open
                // then animates the offset back to 0.
                ChatListPanel(app) { app.drawerOpen.value = false }
            }
        }
    }
}
