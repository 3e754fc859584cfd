/*
 * Renders one chat-list row per index: it reads the message, looks up the project's model to learn
 * whether it is an image project, then picks an image or a text bubble. The bubble sits inside an
 * AnimatedVisibility on the supplied column scope, so rows near the end slide in. Its callbacks
 * write to the screen's shared states (editFrom, fullImage) or launch work on the given coroutine
 * scope.
 */
package top.dorrebex.app.ui

import android.content.Context

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import top.dorrebex.app.AppState
import top.dorrebex.app.Attach
import top.dorrebex.app.ChatMsg
import top.dorrebex.app.ChatProject

/**
 * One row of the chat list: shows the message at the given index either as
 * an image bubble or as a text bubble.
 */
internal class ChatScreenItem(
    private val messages: SnapshotStateList<ChatMsg>,
    private val app: AppState,
    private val columnScope: ColumnScope,
    private val project: MutableState<ChatProject?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val clipboard: ClipboardManager,
    private val sending: MutableState<Boolean>,
    private val editFrom: MutableState<ChatMsg?>,
    private val fullImage: MutableState<String?>,
    private val input: MutableState<String>,
    private val pendingAttaches: SnapshotStateList<Attach>,
    private val err: MutableState<String>,
    private val statusLine: MutableState<String>,
) {
    /**
     * The index must lie within messages; the lookup below throws otherwise.
     */
    @Composable
    operator fun invoke(items: LazyItemScope, index: Int) {
        val m = messages[index]
        // This is null when no project is selected or no model id matches, and then projIsImage is
        // false.
        val info = app.models.value.firstOrNull { it.id == project.value?.modelId }
        val projIsImage = info?.type == "image"
        // Only the last two bubbles slide in; older ones appear without animation.
        val animate = index >= messages.size - 2
        // For example, with 5 messages, size - 2 is 3, so indices 3 and 4 slide in.
        val enterTransition: EnterTransition =
            if (animate) {
                // The slide starts a quarter of the item's height below its place; a 200 px row
                // begins 50 px lower.
                fadeIn(tween(240), initialAlpha = 0f) +
                    slideInVertically(
                        animationSpec = tween(240),
                        initialOffsetY = remember { { fullHeight: Int -> fullHeight / 4 } },
                    )
            } else {
                // A zero-length fade shows older rows at once while keeping the same
                // AnimatedVisibility wrapper.
                fadeIn(tween(0), initialAlpha = 0f)
            }
        // The state starts hidden and targets visible, so the enter transition plays once, on the
        // item's first composition.
        columnScope.AnimatedVisibility(remember { MutableTransitionState(false).apply { targetState = true } }, enter = enterTransition) {
            // An assistant reply that is still being generated in an image project
            // is shown as an image bubble before its URL arrives.
            val isImageBubble = m.imageUrl != null ||
                (m.role == "assistant" && sending.value &&
                    index == messages.lastIndex && projIsImage && m.content.isBlank())
            if (isImageBubble) {
                // The second argument is true while the image URL is still missing; remember(m)
                // keeps each callback until the message object changes.
                ImageBubble(
                    m,
                    m.imageUrl == null,
                    remember(m) { { editFrom.value = m } },
                    remember(scope, app, context) {
                        { url: String -> scope.launch { downloadImage(app, url, context) } }
                    },
                    remember(m) { { fullImage.value = m.imageUrl } },
                )
            } else {
                // This copies the whole message text, not a selection, and then shows a toast.
                val onCopy = remember(clipboard, m, context) {
                    { clipboard.setText(AnnotatedString(m.content)); toast(context, L.t("copied")) }
                }
                // The row index and the answer text go to answerAsk along with the shared chat
                // states; the lambda is rebuilt only when app, scope or index change.
                val onAnswer = remember(app, scope, index) {
                    { ans: String ->
                        answerAsk(
                            messages, sending, app, project,
                            input, pendingAttaches, scope, editFrom, err, statusLine, index, ans,
                        )
                    }
                }
                // The second argument marks whether this is the last message, and the current
                // sending flag is passed with it.
                MsgBubble(
                    m, index == messages.lastIndex,
                    sending.value,
                    onCopy,
                    onAnswer,
                )
            }
        }
    }
}
