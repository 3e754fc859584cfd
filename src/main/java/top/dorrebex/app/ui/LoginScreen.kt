/*
 * Shows the sign-in screen, which signs a user in either by redeeming a promo code or by entering
 * an existing API key. On success it saves the key and username on the shared AppState, loads
 * models, balance and projects, and switches to the chat screen. Local remembered state holds the
 * chosen mode, the typed value, an error message and a loading flag. The button launches a
 * coroutine that runs the sign-in steps in a fixed order, and any error appears under the button
 * until the mode or text changes.
 */
package top.dorrebex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import top.dorrebex.app.Api
import top.dorrebex.app.AppState
import top.dorrebex.app.R
import top.dorrebex.app.Screen
import top.dorrebex.app.humanError

@Composable
fun LoginScreen(app: AppState) {
    // Holds either "promo" or "key". It chooses the Api call, the field label, the button text and
    // the empty-input message.
    var mode by remember { mutableStateOf("promo") }
    var value by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    // While true, the text field and the button are disabled, so a second sign-in cannot be
    // started during a running one.
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            Image(painterResource(R.drawable.ic_launcher_foreground), "DorreBex", Modifier.size(44.dp))
        }
        Spacer(Modifier.height(10.dp))
        Text("DorreBex", color = MaterialTheme.colorScheme.onBackground, fontSize = 28.sp)
        Text(L.t("login_sub"), color = MaterialTheme.colorScheme.secondary, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = mode == "promo",
                onClick = { mode = "promo"; err = null },
                label = { Text(L.t("login_promo")) },
            )
            FilterChip(
                selected = mode == "key",
                onClick = { mode = "key"; err = null },
                label = { Text(L.t("login_key_tab")) },
            )
        }
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = value,
            onValueChange = { value = it; err = null },
            label = { Text(L.t(if (mode == "promo") "login_promo_ph" else "login_key_ph")) },
            singleLine = true,
            enabled = !loading,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        )
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                scope.launch {
                    // Clearing err here hides the previous failure while the new attempt runs.
                    loading = true; err = null
                    // The run block gives failures a return@run label that skips the remaining
                    // steps but still reaches the reset of loading below.
                    run {
                        try {
                            val v = value.trim()
                            // Blank or whitespace-only input throws IllegalArgumentException,
                            // which the first catch turns into a mode-specific prompt instead of a
                            // generic error.
                            require(v.isNotEmpty()) { "empty" }
                            if (mode == "promo") {
                                val r = Api.authPromo(v)
                                // A failed promo response shows the server's error text, or the
                                // generic login_fail text when there is none.
                                if (!r.ok) { err = r.error ?: L.t("login_fail"); return@run }
                                val acc = r.account
                                // Prefer the primary key, fall back to the first one
                                val key = acc?.keys?.firstOrNull { it.primary }?.value ?: acc?.keys?.firstOrNull()?.value
                                // An account with no keys, or a blank key value, stops the login
                                // here with nothing stored.
                                if (key.isNullOrBlank()) { err = L.t("login_no_key"); return@run }
                                // The key is stored before loadModels, refreshBalance and
                                // refreshProjects are called.
                                app.store.apiKey = key
                                val name = acc?.username ?: ""
                                app.store.username = name
                                // The name goes both to app.store and to the observable
                                // app.username, and becomes empty when the account is missing.
                                app.username.value = name
                                app.loadModels()
                            } else {
                                // The key must pass checkKey before anything is stored. A failure
                                // shows the server error or login_bad_key.
                                val chk = Api.checkKey(v)
                                if (!chk.ok) { err = chk.error ?: L.t("login_bad_key"); return@run }
                                // The account lookup is optional; its failure does not stop the login
                                val auth = runCatching { Api.authKey(v) }.getOrNull()
                                // The username is only replaced when authKey succeeded and
                                // returned an account; otherwise the stored name is left
                                // unchanged.
                                if (auth != null && auth.ok) auth.account?.let { app.store.username = it.username; app.username.value = it.username }
                                // The key is saved even when the account lookup failed or returned
                                // nothing.
                                app.store.apiKey = v
                                app.loadModels()
                            }
                            // Both modes share this tail, which refreshes balance and projects
                            // before the project list is read.
                            app.refreshBalance()
                            app.refreshProjects()
                            // The first project becomes current. With an empty list,
                            // currentProjectId is set to null.
                            val p = app.projects.value.firstOrNull()
                            app.currentProjectId.value = p?.id
                            // The screen only changes after every step has succeeded. Any early
                            // return or exception leaves the user on the login screen with err
                            // set.
                            app.screen.value = Screen.Chat
                        } catch (e: IllegalArgumentException) {
                            err = L.t(if (mode == "promo") "login_enter_promo" else "login_enter_key")
                        } catch (e: Exception) {
                            // Network or other failures are turned into readable text by
                            // humanError.
                            err = humanError(e)
                        }
                    }
                    // This line runs after success, early return and caught exceptions alike, so
                    // the form is always re-enabled.
                    loading = false
                }
            },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            // A small spinner appears before the label while a sign-in is running.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                Spacer(Modifier.size(8.dp))
            }
            Text(L.t(if (mode == "promo") "login_create" else "login_enter"))
        }
        // The error text and its spacer are only composed when err is not null.
        err?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(20.dp))
        Text(L.t("login_terms"), color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
    }
}
