/*
 * UI tests that run MainActivity under Robolectric against the StubServer held by TestEnv. Each
 * test types into the chat box and then checks what Store saved for project1 and what the screen
 * shows. StubServer answers every chat request by streaming back the last user message. So each
 * prompt carries the reply the test wants, including fenced blocks that the app then parses as
 * model output. The usual order is open, then say, then waitChat for the expected message count
 * before any assertion.
 */
package top.dorrebex.app

import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ChatSendTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A new Store is built on every read, so no instance is kept between polls.
     */
    private val store get() = Store(ctx)
    /**
     * Three backticks, used to build the fenced tasks, ask and smert: blocks that the echoed reply
     * brings back to the app.
     */
    private val fence = "```"

    /**
     * Waits up to 15 s for at least n nodes showing s, matched exactly unless sub is true. The
     * count lets a caller wait for a text that shows in several nodes at once, such as a message
     * and its echoed answer.
     */
    private fun waitText(s: String, n: Int = 1, sub: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(s, substring = sub).fetchSemanticsNodes().size >= n }

    /** Waits until the saved chat has n messages and the last one is done. */
    private fun waitChat(n: Int, done: (ChatMsg) -> Boolean = { it.content.isNotBlank() }): ChatProject {
        // A missing project or list makes the check false rather than throwing. The size must
        // equal n exactly, so a half-built turn with fewer messages keeps it waiting.
        rule.waitUntil(15_000) { store.loadProject("project1")?.msgs?.let { it.size == n && done(it.last()) } == true }
        // Lets the UI settle after the save, so later node lookups see the finished turn.
        rule.waitForIdle()
        return store.loadProject("project1")!!
    }

    /** Launches with a fresh key and waits for the models to load. */
    private fun open(vararg prefs: Pair<String, Any>, model: String = "GPT-4o mini") {
        // A fresh key means a new account with zero tokens used, so earlier tests never push it
        // towards its limit.
        TestEnv.launch(TestEnv.newKey(), *prefs)
        // The model's display name only shows once the model list has loaded.
        waitText(model)
    }

    private fun say(text: String) {
        // The last node that accepts text input is taken as the message box.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        rule.onNodeWithContentDescription("Отправить").performClick()
    }

    @Test
    fun twoMessagesStreamSaveAndCopy() {
        open()
        say("Первое сообщение")
        waitChat(2)
        waitText("Первое сообщение", 3)
        say("Второе сообщение")
        val p = waitChat(4)
        waitText("Второе сообщение", 2)
        // Two turns give four messages, and each reply equals the message before it because of the
        // echo.
        assertEquals(listOf("user", "assistant", "user", "assistant"), p.msgs.map { it.role })
        assertEquals("Второе сообщение", p.msgs[3].content)
        assertEquals("Первое сообщение", p.title)
        assertEquals("gpt-4o-mini", p.modelId)
        // onLast picks the second answer's copy button, and performScrollTo brings it on screen
        // before the click.
        rule.onAllNodesWithText("Копировать ответ").onLast().performScrollTo().performClick()
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Второе сообщение", clip.getItemAt(0).text.toString())
    }

    @Test
    fun effortGivesThinkingPlanThenAnswer() {
        open("effort" to "low")
        // The echoed reply has the text "Собери проект" before a tasks fence, with numbered lines.
        say("Собери проект\n${fence}tasks\n1. Сборка\n2. Проверка\n$fence")
        val m = waitChat(2).msgs[1]
        assertEquals("Собери проект", m.think)
        // The numbering is dropped: "1. Сборка" becomes "Сборка".
        assertEquals(listOf("Сборка", "Проверка"), m.tasks)
        assertTrue(m.content.startsWith("Собери проект"))
        waitText("План")
        waitText("Сборка", sub = true)
        waitText("Раздумья", sub = true)
    }

    @Test
    fun askAnsweredByOptionIsRecordedAndSent() {
        open()
        // An ask fence holds a question line and numbered options.
        say("Покрась\n${fence}ask\nКакой цвет?\n1. Красный\n2. Синий\n$fence")
        waitText("Какой цвет?")
        val asked = waitChat(2).msgs[1]
        // The saved content keeps only the text outside the fence.
        assertEquals("Покрась", asked.content)
        assertEquals(listOf("Красный", "Синий"), asked.askOptions)
        // Choosing an option records it on the asking message and sends it as a new user message,
        // which the stub echoes, so the chat grows from 2 to 4.
        rule.onNodeWithText("Красный").performScrollTo().performClick()
        val p = waitChat(4)
        assertEquals("Красный", p.msgs[1].askChosen)
        assertEquals(listOf("user", "Красный"), listOf(p.msgs[2].role, p.msgs[2].content))
        assertEquals("Красный", p.msgs[3].content)
    }

    @Test
    fun searchAndFetchRunButFilesOffStaysText() {
        open("skill_search" to true, "skill_files" to false)
        val url = TestEnv.server.url + "/pages/moscow-weather"
        // Three blocks in one reply: search, fetch of a page on StubServer's /pages/ route, and
        // write, which is off through skill_files.
        say("${fence}smert:search\ngreen tea\n$fence\n${fence}smert:fetch\n$url\n$fence\n${fence}smert:write\na.txt\nx\n$fence")
        val p = waitChat(4)
        // Tool output is saved with role tool, and the app then asks the model again, giving the
        // fourth message.
        assertEquals(listOf("user", "assistant", "tool", "assistant"), p.msgs.map { it.role })
        val tool = p.msgs[2].content
        assertTrue(tool, tool.contains("How to brew green tea") && tool.contains("pages/green-tea"))
        assertTrue(tool, tool.contains("первый снег"))
        // The disabled write block is not run: it is absent from the tool output and stays as
        // plain text in the reply, and no file is created.
        assertFalse(tool.contains("smert:write"))
        assertTrue(p.msgs[1].content.contains("${fence}smert:write"))
        assertFalse(File(store.projectDir("project1"), "a.txt").exists())
        // The final answer equals the tool text, since the stub echoes the last message sent with
        // role user.
        assertEquals(tool, p.msgs[3].content)
        waitText("первый снег", sub = true)
    }

    @Test
    fun filesWriteThenReadAndOutsideRefused() {
        open()
        // One reply holds five blocks: a write and a read inside the project, a read that climbs
        // to project2, a write to chat.json and a list.
        say("${fence}smert:write\nnotes/a.txt\nпривет файл\n$fence\n${fence}smert:read\nnotes/a.txt\n$fence\n" +
            "${fence}smert:read\n../project2/x.txt\n$fence\n${fence}smert:write\n./chat.json\nx\n$fence\n${fence}smert:list\n$fence")
        val tool = waitChat(4).msgs[2].content
        assertEquals("привет файл", File(store.projectDir("project1"), "notes/a.txt").readText())
        // "привет файл" is 6 + 1 + 4 = 11 characters.
        assertTrue(tool, tool.contains("ok: записано 11 символов"))
        assertTrue(tool, tool.contains("[smert:read notes/a.txt]\nпривет файл"))
        assertTrue(tool, tool.contains("недопустимый путь «../project2/x.txt»"))
        assertTrue(tool, tool.contains("недопустимый путь «./chat.json»"))
        // The listing shows the written file but never chat.json.
        assertTrue(tool, tool.contains("notes/a.txt (") && !tool.contains("chat.json ("))
    }

    @Test
    fun longChatIsCompactedIntoSummary() {
        // 22 alternating messages, "реплика 0" to "реплика 21", with even indices from the user.
        val old = ChatProject("project1", "Старый", "gpt-4o-mini",
            MutableList(22) { ChatMsg(if (it % 2 == 0) "user" else "assistant", "реплика $it") })
        store.saveProject(old)
        open()
        waitText("реплика 21")
        say("Новое")
        // 22 old messages, one summary and the new pair make 25.
        val p = waitChat(25)
        // The summary sits at index 19, right after "реплика 18", so messages 0 to 18 stay in the
        // list. Its text is "реплика 18" because the stub echoes the last user message of the
        // request.
        assertEquals("summary", p.msgs[19].role)
        assertEquals("реплика 18", p.msgs[19].content)
        // drop(20) leaves the last five: three old messages, then "Новое" and its echo.
        assertEquals(listOf("реплика 19", "реплика 20", "реплика 21", "Новое", "Новое"), p.msgs.drop(20).map { it.content })
        assertEquals(1, p.msgs.count { it.role == "summary" })
    }

    @Test
    fun imageDrawOpenEditDownload() {
        open("model_id" to "paint-1", model = "Paint 1")
        // Sending with an empty box in an image model shows the hint to describe the picture.
        rule.onNodeWithContentDescription("Отправить").performClick()
        waitText("Опиши картинку текстом")
        say("красный кот")
        // The reply counts as done only once imageUrl is a local path, which is after the picture
        // has been downloaded into project1/images.
        val drawn = waitChat(2) { it.imageUrl?.startsWith("/") == true }.msgs[1]
        assertEquals("красный кот", drawn.imageCaption)
        assertTrue(File(drawn.imageUrl!!).parentFile!!.path.endsWith("project1/images"))
        // Tapping a picture opens a viewer, which adds a second "Картинка" node; tapping that node
        // closes it again.
        rule.onAllNodesWithContentDescription("Картинка").onFirst().performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Картинка").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithContentDescription("Картинка").onLast().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Картинка").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Править").performScrollTo().performClick()
        waitText("Правка картинки")
        say("наоборот")
        val edited = waitChat(4) { it.imageUrl?.startsWith("/") == true }.msgs[3]
        assertTrue(edited.imageIsEdit)
        // The stub's edit inverts the colours, so the edited file must differ from the original.
        assertFalse(File(edited.imageUrl!!).readBytes().contentEquals(File(drawn.imageUrl!!).readBytes()))
        // Robolectric has no MediaStore: the gallery insert gets id 1 and writes into this stream.
        val gallery = java.io.ByteArrayOutputStream()
        shadowOf(ctx.contentResolver).setNextDatabaseIdForInserts(1)
        shadowOf(ctx.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        rule.onAllNodesWithText("Скачать").onLast().performScrollTo().performClick()
        // The toast comes through Dispatchers.Main, which waitUntil alone doesn't run.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Сохранено в галерею" }
        // The gallery receives exactly the bytes of the edited picture's file.
        assertTrue(gallery.toByteArray().contentEquals(File(edited.imageUrl!!).readBytes()))
    }
}
