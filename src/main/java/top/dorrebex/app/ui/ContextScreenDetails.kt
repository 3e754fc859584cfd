/*
 * Renders the quota panel of the context screen from a KeyInfo, the app balance and message counts
 * passed in by the caller. A large headline comes first. Limited keys then get a progress bar with
 * used and left rows, while other keys get a single unlimited row. An expiry row appears only for
 * a positive timestamp, and a message-count row is always the last row of the column.
 */
package top.dorrebex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import top.dorrebex.app.AppState
import top.dorrebex.app.ChatMsg
import top.dorrebex.app.KeyInfo
import top.dorrebex.app.formatNum

@Composable
internal fun ContextScreenDetails(
    info: KeyInfo?,
    app: AppState,
    colors: SmertColors,
    visible: List<ChatMsg>,
    userCnt: Int,
    modelCnt: Int,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The headline text comes from quotaLabel, given the key info and the current balance
        // value.
        val bigLabel = quotaLabel(info, app.balance.value)
        Text(bigLabel, fontSize = 30.sp, fontWeight = FontWeight.Bold, color = colors.accent)
        Spacer(Modifier.height(8.dp))
        // A null info is treated like an unlimited key and shows only the unlimited row.
        if (info != null && info.type != "unlimited") {
            val limit = info.token_limit ?: 0L
            val used = info.tokens_used ?: 0L
            // The server's remaining value wins; otherwise it is limit minus used, floored at
            // zero, so limit 1000 with used 1200 gives 0 rather than -200.
            val rem = info.remaining ?: (limit - used).coerceAtLeast(0)
            // The fraction left drives the bar width, so 750 of 1000 gives 0.75; a zero or missing
            // limit gives an empty bar instead of a division by zero.
            val frac = if (limit > 0) (rem.toDouble() / limit).toFloat().coerceIn(0f, 1f) else 0f
            Box(modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(colors.border)) {
                Box(modifier = Modifier.fillMaxWidth(frac).height(6.dp).clip(RoundedCornerShape(3.dp)).background(colors.accent))
            }
            Spacer(Modifier.height(10.dp))
            QuotaRow(L.t("ctx_used"), formatNum(used), colors)
            QuotaRow(L.t("ctx_left"), formatNum(rem), colors)
        } else {
            QuotaRow(L.t("ctx_left"), L.t("ctx_unlimited"), colors)
        }
        val exp = info?.expires_at
        if (exp != null && exp > 0) {
            // Values above 1e11 are already milliseconds, smaller ones are seconds
            val ms = if (exp > 100_000_000_000L) exp else exp * 1000L
            // Formats with the device's default time zone and a fixed day-first pattern.
            val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(ms))
            QuotaRow(L.t("ctx_expiry"), date, colors)
        }
        Spacer(Modifier.height(4.dp))
        QuotaRow(L.t("ctx_msgs"), "${visible.size} (${L.t("ctx_you")}: $userCnt · ${L.t("ctx_model")}: $modelCnt)", colors)
    }
}
