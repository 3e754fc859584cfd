/*
 * UI tests of the login flow: starting with and without a saved key, promo-code sign-up, and key
 * sign-in. StubServer serves accounts, keys and the promo list. Screen texts come from L.t, while
 * server errors show verbatim.
 */
package top.dorrebex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import top.dorrebex.app.ui.L

@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitText(s: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Replaces the text of the only text field; the action fails if more than one node matches.
     */
    private fun type(s: String) = rule.onNode(hasSetTextAction()).performTextReplacement(s)
    private fun store() = Store(ApplicationProvider.getApplicationContext())

    @Test fun startWithoutKeyShowsLogin() {
        TestEnv.launch(null)
        waitText(L.t("login_create"))
        waitText(L.t("login_key_tab"))
    }

    @Test fun startWithKeyLoadsModelsAndBalance() {
        // With no tokens used out of 2000, the quota reads 100%.
        TestEnv.launch(TestEnv.newKey(models = listOf("kimi-k2"), tokenLimit = 2000))
        waitText("Kimi K2")   // models loaded and filtered by the key's allowed list
        waitText("100%")      // quota label from the key check
    }

    @Test fun promoLoginThenReusedCodeRefused() {
        val sc = TestEnv.launch(null)
        rule.onNodeWithText(L.t("login_create")).performClick()
        waitText(L.t("login_enter_promo"))
        // The stub trims and upper-cases promo codes, so "WELCOME100" below is the same code.
        type("welcome100")
        rule.onNodeWithText(L.t("login_create")).performClick()
        waitText("GPT-4o mini")
        assertEquals("alice", store().username)
        assertEquals(true, store().apiKey.startsWith("dorrebex-"))
        // The scenario is closed and the key dropped, so the next launch starts at login.
        sc.close(); store().logout()
        TestEnv.launch(null)
        type("WELCOME100")
        rule.onNodeWithText(L.t("login_create")).performClick()
        waitText("This promo code has already been used")
    }

    @Test fun keyLoginRefusesBadKey() {
        val key = TestEnv.newKey()
        TestEnv.launch(null)
        rule.onNodeWithText(L.t("login_key_tab")).performClick()
        // A key missing from the stub is refused, and the same field then takes the real key.
        type("dorrebex-nope")
        rule.onNodeWithText(L.t("login_enter")).performClick()
        waitText("Unknown key")
        type(key)
        rule.onNodeWithText(L.t("login_enter")).performClick()
        waitText("GPT-4o mini")
        assertEquals(key, store().apiKey)
    }
}
