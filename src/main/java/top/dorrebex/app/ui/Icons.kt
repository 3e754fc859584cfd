/*
 * Builds the app's fixed vector icons from SVG-style path strings. glyph wraps one path in a 24dp
 * ImageVector whose 256-unit viewport is scaled down. SmertIcons holds each icon as a val, created
 * once when the object is first accessed.
 */
package top.dorrebex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The 256×256 viewport maps onto 24×24dp, so path coordinate 128 lands at 12dp, the centre; black
 * fill is only a base colour.
 */
private fun glyph(name: String, d: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 256f, 256f)
        .addPath(addPathNodes(d), name = name, fill = SolidColor(Color.Black))
        .build()

/** Простые однотонные глифы приложения (цвет задаёт tint). */
object SmertIcons {
    val back = glyph("back", "M40 128 L112 56 L130 74 L88 116 H216 V140 H88 L130 182 L112 200 Z")
    val refresh = glyph("refresh", "M128 40 A88 88 0 1 0 216 128 H192 A64 64 0 1 1 128 64 V88 L172 52 L128 16 Z")
    val caretDown = glyph("caretDown", "M48 88 H208 L128 184 Z")
    val check = glyph("check", "M32 136 L56 112 L104 160 L200 64 L224 88 L104 208 Z")
    val plus = glyph("plus", "M112 40 H144 V112 H216 V144 H144 V216 H112 V144 H40 V112 H112 Z")
    // The second subpath runs opposite to the first, so the default nonzero fill leaves it hollow.
    val image = glyph("image", "M32 48 H224 V208 H32 Z M52 68 V188 H204 V68 Z M60 180 L108 120 L140 156 L164 132 L196 180 Z")
    val menu = glyph("menu", "M32 56 H224 V80 H32 Z M32 116 H224 V140 H32 Z M32 176 H224 V200 H32 Z")
    val send = glyph("send", "M32 40 L232 128 L32 216 L64 128 Z")
    val close = glyph("close", "M60 40 L128 108 L196 40 L216 60 L148 128 L216 196 L196 216 L128 148 L60 216 L40 196 L108 128 L40 60 Z")
    val attach = glyph("attach", "M104 72 A40 40 0 0 1 184 72 V176 A56 56 0 0 1 72 176 V96 H96 V176 A32 32 0 0 0 160 176 V72 A16 16 0 0 0 128 72 V168 H104 Z")
}
