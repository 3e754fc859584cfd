package top.dorrebex.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Палитра темы: фон, текст, акцент, карточки, рамки. */
data class SmertColors(val id: String, val isDark: Boolean, val bg: Color, val text: Color, val dim: Color,
    val accent: Color, val accentText: Color, val card: Color, val surface: Color, val surface2: Color,
    val border: Color, val line: Color)

/** Темы приложения; первая ("dark") — по умолчанию, её фон совпадает с @color/bg. */
val THEMES: List<SmertColors> = listOf(
    SmertColors("dark", true, Color(0xFF101418), Color(0xFFE8EAED), Color(0xFF8B939C), Color(0xFF5B8CFF),
        Color.White, Color(0xFF1A2027), Color(0xFF1E252D), Color(0xFF27303A), Color(0xFF343E49), Color(0xFF232A32)),
    SmertColors("light", false, Color(0xFFF6F7F9), Color(0xFF15191E), Color(0xFF646C75), Color(0xFF2F6BEA),
        Color.White, Color(0xFFFFFFFF), Color(0xFFEDEFF2), Color(0xFFE2E6EB), Color(0xFFCDD3DA), Color(0xFFE3E6EA)),
    SmertColors("sepia", false, Color(0xFFF4ECDD), Color(0xFF3A2F22), Color(0xFF7D6E5B), Color(0xFFB0642A),
        Color.White, Color(0xFFFBF5EA), Color(0xFFEDE3D1), Color(0xFFE4D7C0), Color(0xFFD6C6AB), Color(0xFFE6DAC5)),
)

/** Тема по id; неизвестный id — тёмная. */
fun themeById(id: String): SmertColors = THEMES.find { it.id == id } ?: THEMES[0]

val LocalSmert: ProvidableCompositionLocal<SmertColors> = staticCompositionLocalOf { THEMES[0] }

/** Даёт LocalSmert и цветовую схему Material из той же палитры (диалоги, поля, кнопки входа). */
@Composable
fun SmertTheme(themeId: String, content: @Composable () -> Unit) {
    val c = themeById(themeId)
    // surfaceTint follows primary in the scheme builders, so the copy sets it too.
    val scheme = (if (c.isDark) darkColorScheme() else lightColorScheme()).copy(primary = c.accent, onPrimary = c.accentText,
        secondary = c.dim, background = c.bg, onBackground = c.text, surface = c.bg, onSurface = c.text, surfaceVariant = c.surface,
        onSurfaceVariant = c.dim, surfaceContainerHigh = c.card, outline = c.border, outlineVariant = c.line, surfaceTint = c.accent)
    CompositionLocalProvider(LocalSmert provides c) { MaterialTheme(colorScheme = scheme, content = content) }
}
