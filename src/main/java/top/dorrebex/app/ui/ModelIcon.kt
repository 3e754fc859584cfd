/*
 * Picks a picture for a model in three tiers: a bundled drawable chosen by type or id prefix, else
 * an SVG taken from a base64 payload in the emoji field, cached to a file and loaded by Coil, else
 * the title's first letter. The SVG loader is built once and kept in a file-level variable.
 */
package top.dorrebex.app.ui

import android.util.Base64
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import java.io.File
import top.dorrebex.app.ModelInfo
import top.dorrebex.app.R

private var sharedLoader: ImageLoader? = null

// модель -> встроенная иконка производителя
private fun vendorIcon(m: ModelInfo): Int? = when {
  // Order matters: type "image" wins before any prefix, and prefixes match the lowercased id, so
  // "GPT-4o" gets the ChatGPT icon.
  m.type == "image" -> R.drawable.mi_image
  m.id.lowercase().startsWith("qwen-image") -> R.drawable.mi_image
  m.id.lowercase().startsWith("gpt") -> R.drawable.mi_chatgpt
  m.id.lowercase().startsWith("claude") -> R.drawable.mi_claude
  m.id.lowercase().startsWith("kimi") -> R.drawable.mi_kimi
  m.id.lowercase().startsWith("glm") -> R.drawable.mi_glm
  m.id.lowercase().startsWith("gemini") -> R.drawable.mi_gemini
  else -> null
}

/**
 * Built from the application context on first use, then reused.
 */
private fun svgLoader(ctx: Context): ImageLoader = sharedLoader ?: ImageLoader.Builder(ctx.applicationContext)
  .components { add(SvgDecoder.Factory()) }.build().also { sharedLoader = it }

/**
 * Captures the text after "base64," up to a quote or closing parenthesis.
 */
private val B64 = Regex("base64,([^'\")]+)")

// кэширует SVG из emoji-поля в файл для Coil (фоллбэк, пока нет vendor-иконки)
private fun svgCache(ctx: Context, emoji: String): File? {
  if (emoji.isBlank()) return null
  val m = B64.find(emoji) ?: return null
  // Any decode or write failure returns null, which leads to the letter fallback.
  return try {
    val bytes = Base64.decode(m.groupValues[1], Base64.DEFAULT)
    val dir = File(ctx.cacheDir, "model_icons").apply { mkdirs() }
    // Length plus hash makes the same payload map to the same file, so it is written once.
    val f = File(dir, "m_${m.groupValues[1].length}_${m.groupValues[1].hashCode()}.svg")
    if (!f.exists()) f.writeBytes(bytes)
    f
  } catch (e: Throwable) { null }
}

@Composable
fun ModelIcon(m: ModelInfo, size: Dp, modifier: Modifier = Modifier) {
  val ctx = LocalContext.current
  val resId = remember(m.id, m.type) { vendorIcon(m) }
  if (resId != null) {
    Image(painterResource(resId), null, modifier.size(size))
    return
  }
  val file = remember(m.id, m.emoji) { svgCache(ctx, m.emoji) }
  if (file != null) {
    AsyncImage(file, null, imageLoader = svgLoader(ctx), modifier = modifier.size(size))
  } else {
    Box(modifier.size(size), Alignment.Center) {
      // Font is 55% of the icon size, e.g. 40.dp gives 22.sp.
      Text(m.title.take(1).uppercase(), color = LocalSmert.current.accent, fontSize = (0.55f * size.value).sp)
    }
  }
}
