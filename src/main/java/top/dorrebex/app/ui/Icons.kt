package top.dorrebex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Path data uses a 256-unit viewport scaled to 24dp, so 128 lands at 12dp.
 */
private fun glyph(name: String, d: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 256f, 256f)
        .addPath(addPathNodes(d), name = name, fill = SolidColor(Color.Black))
        .build()
