/*
 * UI tests of the Settings screen, reached by an edge swipe that opens the chat panel and then a
 * tap on its gear. They check the theme by reading a header pixel from the drawn window, and the
 * language, skill toggle and logout through Store. They also cover the projects-folder flow:
 * all-files access, the document-tree picker, a new chat landing in the picked folder, and reset.
 */
package top.dorrebex.app

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import top.dorrebex.app.ui.themeById

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val store get() = Store(ctx)

    private fun waitText(s: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the chat list panel by an edge swipe. */
    private fun openPanel(gear: String = "Настройки") {
        // The swipe starts 2 px from the left edge and ends at 90 % of the width.
        rule.onRoot().performTouchInput { swipeRight(startX = 2f, endX = right * 0.9f) }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(gear).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Launches with a key and opens Settings through the panel's gear. */
    private fun openSettings(vararg prefs: Pair<String, Any>, gear: String = "Настройки"): ActivityScenario<MainActivity> {
        val sc = TestEnv.launch(TestEnv.newKey(), *prefs)
        openPanel(gear)
        rule.onNodeWithContentDescription(gear).performClick()
        waitText(gear)
        return sc
    }

    /**
     * Native graphics mode makes View.draw produce real pixels for the colour check.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeChoicePersistsAndRecolours() {
        val sc = openSettings()
        // The header is drawn in the theme's card colour.
        fun headerPixel(): Int {
            rule.waitForIdle()
            // The pixel is taken at the header text's height, 3 px from the right edge and away
            // from the text, so it shows the header background.
            val y = rule.onNodeWithText("Настройки").fetchSemanticsNode().boundsInWindow.center.y.toInt()
            var px = 0
            sc.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                px = bmp.getPixel(v.width - 3, y)
            }
            return px
        }
        assertEquals(themeById("dark").card.toArgb(), headerPixel())
        rule.onNodeWithContentDescription("light").performClick()
        assertEquals(themeById("light").card.toArgb(), headerPixel())
        assertEquals("light", store.theme)
    }

    @Test
    fun languageChangesTexts() {
        openSettings()
        rule.onNodeWithText("EN").performScrollTo().performClick()
        waitText("Settings")
        assertEquals("en", store.lang)
        // Api.lang changes with the saved setting.
        assertEquals("en", Api.lang)
    }

    @Test
    fun skillTogglePersists() {
        openSettings()
        // A single click must leave web search on.
        rule.onNodeWithText("Поиск в интернете").performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(store.skillSearch)
    }

    /**
     * Sets the app-op mode for managing all external storage on the AppOpsManager shadow for this
     * app's uid.
     */
    private fun allFilesAccess(mode: Int) = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, mode)

    @Test
    fun changedFolderHoldsNewChatsAndResetRestores() {
        // nanoTime makes the folder name unique, and finally removes the folder even when an
        // assertion fails.
        val name = "smert-test-${System.nanoTime()}"
        val dir = File("/storage/emulated/0/$name")
        try {
            // Robolectric has no storage volume; Environment.isExternalStorageManager() reads the first one.
            ShadowEnvironment.addExternalDir("emulated0")
            // Access starts denied.
            allFilesAccess(AppOpsManager.MODE_IGNORED)
            val sc = openSettings()
            lateinit var act: Activity
            sc.onActivity { act = it }
            // Without all-files access, Change opens the system's access screen first.
            rule.onNodeWithText("Изменить").performScrollTo().performClick()
            rule.waitForIdle()
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(act).nextStartedActivity.action)
            allFilesAccess(AppOpsManager.MODE_ALLOWED)
            // Coming back with access opens the folder picker.
            sc.moveToState(Lifecycle.State.STARTED)
            sc.moveToState(Lifecycle.State.RESUMED)
            rule.waitForIdle()
            val req = shadowOf(act).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.intent.action)
            // The tree URI names the primary volume with folder name after an encoded colon (%3A).
            // The app shows it as /storage/emulated/0/ followed by the folder name.
            val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A$name")
            shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(tree))
            waitText("Папка проектов: ${dir.path}")
            assertEquals(tree.toString(), store.projectsTreeUri)
            // A new chat now lands in the picked folder.
            rule.onNodeWithContentDescription("Назад").performClick()
            openPanel()
            // Both text and a click action are required, so a plain label with the same text does
            // not match.
            rule.onNode(hasText("Новый чат") and hasClickAction()).performClick()
            rule.waitForIdle()
            assertTrue(File(dir, "project1/chat.json").isFile)
            // Reset returns to the built-in folder.
            openPanel()
            rule.onNodeWithContentDescription("Настройки").performClick()
            rule.onNodeWithText("Сбросить").performScrollTo().performClick()
            waitText("Папка проектов: Android/data/top.dorrebex.app/files/projects")
            // The sum of both strings is empty only when the path and the tree URI are both
            // cleared.
            assertEquals("", store.projectsPath + store.projectsTreeUri)
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun logoutKeepsModelLanguageAndTheme() {
        // In English the gear reads "Settings", so gear is passed to match.
        openSettings("theme" to "light", "lang" to "en", "model_id" to "gpt-x", gear = "Settings")
        rule.onNodeWithText("Log out").performScrollTo().performClick()
        waitText("Chat with AI")
        val s = store
        assertEquals("", s.apiKey)
        assertEquals(listOf("light", "en", "gpt-x"), listOf(s.theme, s.lang, s.modelId))
    }
}
