/*
 * Renders one chat message as a rounded bubble whose text is split into fenced code blocks and
 * prose runs. SmartMarkdownText walks the lines and hands each run between fences to prose. prose
 * styles headings and bullets line by line and passes each line's content to inline, which styles
 * bold and code spans. Code blocks are shown verbatim in monospace under a caption, with colours
 * taken from LocalSmert.
 */
package top.dorrebex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// **жирный** или `код` внутри строки
private val INLINE = Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`")
/**
 * A heading needs one to six leading hashes followed by whitespace, and group 1 keeps the rest, so
 * "## Plan" gives "Plan" while "#Plan" stays plain text.
 */
private val HEADING = Regex("^#{1,6}\\s+(.*)")
/**
 * The marker must be followed by whitespace, so a line starting with "**bold**" is not taken as a
 * list item.
 */
private val BULLET = Regex("^\\s*[-*+]\\s+(.*)")

private fun AnnotatedString.Builder.inline(s: String, t: SmertColors) {
    // last marks where the next plain run starts, so the text between matches and the tail after
    // the final match are kept unstyled.
    var last = 0
    INLINE.findAll(s).forEach { m ->
        append(s.substring(last, m.range.first))
        // Group 1 is empty only when the code alternative matched, because the bold pattern needs
        // at least one character.
        if (m.groupValues[1].isNotEmpty()) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groupValues[1]) }
        else withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = t.surface)) { append(m.groupValues[2]) }
        // m.range is inclusive. For "a **b** c" the match covers 2..6, so last becomes 7 and the
        // tail is " c".
        last = m.range.last + 1
    }
    append(s.substring(last))
}

// Текстовый кусок: заголовки (#), списки (- * 1.), остальное — абзацы.
private fun prose(lines: List<String>, t: SmertColors): AnnotatedString = buildAnnotatedString {
    // A newline goes only between lines, so the result has no trailing break.
    lines.forEachIndexed { i, raw ->
        if (i > 0) append("\n")
        val h = HEADING.find(raw)
        val bullet = BULLET.find(raw)
        // The heading test comes before the bullet test, and inline markup still applies inside
        // both.
        when {
            h != null -> withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = 17.sp)) { inline(h.groupValues[1], t) }
            bullet != null -> { append("  • "); inline(bullet.groupValues[1], t) }
            else -> inline(raw, t)
        }
    }
}

/** Markdown ответов: заголовки, **жирный**, `код`, списки и блоки ``` с подписью «код». */
@Composable
fun SmartMarkdownText(text: String, isUser: Boolean, bg: Color, maxWidth: Float) {
    val t = LocalSmert.current
    // Свой «хвостик» у пузыря: справа внизу у пользователя, слева внизу у модели.
    val shape = if (isUser) RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp) else RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp)
    BoxWithConstraints {
        // this.maxWidth is the available width and the maxWidth parameter is a fraction of it, so
        // 0.8 on a 400 dp row caps the bubble at 320 dp.
        Column(Modifier.widthIn(max = this.maxWidth * maxWidth).background(bg, shape).padding(horizontal = 13.dp, vertical = 9.dp)) {
            // Чередуем текст и код: незакрытый ``` (ответ ещё пишется) — код до конца.
            val lines = text.trimEnd().lines()
            var i = 0
            while (i < lines.size) {
                // A fence is any line whose trimmed start is three backticks, and the fence line
                // itself, including any text after the backticks, is not shown.
                if (lines[i].trimStart().startsWith("```")) {
                    var j = i + 1
                    while (j < lines.size && !lines[j].trimStart().startsWith("```")) j++
                    Column(Modifier.padding(vertical = 4.dp).background(t.surface, RoundedCornerShape(8.dp)).padding(8.dp)) {
                        Text(L.t("code"), color = t.dim, fontSize = 11.sp)
                        Spacer(Modifier.height(3.dp))
                        Text(lines.subList(i + 1, j).joinToString("\n"), color = t.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                    }
                    // This skips the closing fence. With no closing fence j equals lines.size, so
                    // i passes the end and the loop stops.
                    i = j + 1
                } else {
                    var j = i
                    while (j < lines.size && !lines[j].trimStart().startsWith("```")) j++
                    Text(prose(lines.subList(i, j), t), color = t.text, fontSize = 15.sp)
                    i = j
                }
            }
        }
    }
}
