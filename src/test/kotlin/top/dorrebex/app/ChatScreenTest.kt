/*
 * Robolectric tests that start the app through TestEnv.launch, drive its Compose UI, and then
 * check both what is shown and what Store has saved. The empty compose rule attaches to whichever
 * activity TestEnv starts. The helpers wait for text, pick clickable nodes and send a message
 * through the input field. DocsProvider answers the name and type queries for an attached file,
 * while the file's bytes are registered on the shadow content resolver.
 */
package top.dorrebex.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import top.dorrebex.app.ui.L

/** Имя и тип файла notes.txt, как у приложения «Файлы» (содержимое — registerInputStream). */
class DocsProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns one row holding only the display name, whatever the URI or projection.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("notes.txt")) }
    override fun getType(u: Uri) = "text/plain"
    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class ChatScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * This is a getter, so each use builds a fresh Store and reads whatever has been saved by
     * then.
     */
    private val store get() = Store(ApplicationProvider.getApplicationContext())

    /**
     * This fails after 10 seconds if no node with the text appears, and sub switches to substring
     * matching.
     */
    private fun waitText(s: String, sub: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(s, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Requiring a click action skips plain text with the same words, and the first remaining match
     * is taken.
     */
    private fun clickable(s: String): SemanticsNodeInteraction =
        rule.onAllNodes(hasText(s) and hasClickAction())[0]
    private fun send(text: String) {
        // onNode needs exactly one text-input node on screen.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription(L.t("send")).performClick()
    }

    @Test fun chatListPanel() {
        TestEnv.launch(TestEnv.newKey(), "username" to "tester")
        rule.onNodeWithContentDescription(L.t("chats")).performClick()
        // The panel header must show the username and the balance formatted from 1,000,000.
        waitText("tester  ·  ${L.t("balance")}: ${formatNum(1_000_000)}")
        clickable(L.t("new_chat")).performClick()
        send("alpha")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("alpha").fetchSemanticsNodes().size >= 2 }
        rule.onNodeWithContentDescription(L.t("chats")).performClick()
        clickable(L.t("new_chat")).performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("alpha").fetchSemanticsNodes().isEmpty() }
        // The first chat, the one holding alpha, is project1, and the new empty one is project2.
        assertEquals(setOf("project1", "project2"), store.listProjects().map { it.id }.toSet())
        rule.onNodeWithContentDescription(L.t("chats")).performClick()
        clickable("alpha").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("alpha").fetchSemanticsNodes().size >= 2 }
        rule.onNodeWithContentDescription(L.t("chats")).performClick()
        // A long press on the alpha entry opens the delete confirmation, and confirming it must
        // remove project1 from storage.
        clickable("alpha").performTouchInput { longClick() }
        rule.onNodeWithText(L.t("delete_chat_q")).assertExists()
        rule.onNodeWithText(L.t("delete")).performClick()
        rule.waitForIdle()
        assertEquals(listOf("project2"), store.listProjects().map { it.id })
    }

    @Test fun attachTextFile() {
        val uri = Uri.parse("content://test.docs/notes.txt")
        Robolectric.setupContentProvider(DocsProvider::class.java, "test.docs")
        // The resolver serves these 12 bytes for the URI, which is where the "12 B" in the
        // attachment label comes from.
        shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver).registerInputStream(uri, "secret words".byteInputStream())
        val sc = TestEnv.launch(TestEnv.newKey())
        waitText(L.t("ph_msg"))
        rule.onNodeWithContentDescription(L.t("file")).performClick()
        // The file button started an activity for result, and the test answers that intent with
        // RESULT_OK and the notes URI.
        sc.onActivity { a ->
            val sa = shadowOf(a)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitText("notes.txt · 12 B")
        send("read it")
        // This is a substring match, because the file text only has to appear inside a longer
        // message.
        waitText("secret words", sub = true)
        assertEquals("notes.txt", store.loadProject("project1")!!.msgs.first().attaches.single().name)
    }

    @Test fun modelAndEffortPickers() {
        val sc = TestEnv.launch(TestEnv.newKey())
        waitText("GPT-4o mini")
        rule.onNodeWithText("GPT-4o mini").performClick()
        rule.onNodeWithText("Kimi K2").performClick()
        rule.onNodeWithText(L.t("effort_off")).performClick()
        rule.onNodeWithText(L.t("effort_high")).performClick()
        assertEquals("kimi-k2", store.modelId)
        assertEquals("high", store.effort)
        // Recreating the activity checks that both choices are restored from the store.
        sc.recreate()
        waitText("Kimi K2")
        rule.onNodeWithText(L.t("effort_high")).assertExists()
    }

    @Test fun noAllowedModelGivesErrModels() {
        // The key allows only the model id "none". The test expects the choose_model label and an
        // err_models reply after a send.
        TestEnv.launch(TestEnv.newKey(models = listOf("none")))
        waitText("100%")
        rule.onNodeWithText(L.t("choose_model")).assertExists()
        send("hi")
        waitText(L.t("err_models"))
    }

    @Test fun contextScreen() {
        // The chat is saved before launch, so the app starts with this two-message project on
        // disk.
        store.saveProject(ChatProject("project1", "hi", "gpt-4o-mini", mutableListOf(ChatMsg("user", "hi"), ChatMsg("assistant", "hello"))))
        TestEnv.launch(TestEnv.newKey(tokenLimit = 1000))
        waitText("100%")
        // Tapping the 100% indicator opens the context screen, which must show the 1,000-token
        // limit and the message count split by role.
        rule.onNodeWithText("100%").performClick()
        waitText(L.t("ctx_used"))
        rule.onNodeWithText(L.t("ctx_left")).assertExists()
        rule.onNodeWithText(formatNum(1000)).assertExists()
        rule.onNodeWithText("2 (${L.t("ctx_you")}: 1 · ${L.t("ctx_model")}: 1)").assertExists()
    }
}
