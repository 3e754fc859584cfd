/*
 * Calls Api against the test backend from TestEnv. One test streams a chat reply on a key with a
 * small token limit, and the other downloads from an unreachable address.
 */
package top.dorrebex.app

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest {
    @Test fun chatStreamsThenSpentKeyGets402() = runBlocking {
        val key = TestEnv.newKey(tokenLimit = 5)
        val msgs = listOf(ChatMsgDto("system", "be brief"), ChatMsgDto("user", "hello there"))
        val parts = mutableListOf<String>()
        // The callback receives the reply in pieces, and joined together they must equal the
        // returned text.
        assertEquals("hello there", Api.chat(key, "gpt-4o-mini", msgs) { parts += it })
        assertTrue(parts.size > 1)
        assertEquals("hello there", parts.joinToString(""))
        // The same request on the key limited to 5 tokens must now fail with ApiException code
        // 402.
        val e = runCatching { Api.chat(key, "gpt-4o-mini", msgs) {} }.exceptionOrNull()
        assertEquals(402, (e as ApiException).code)
    }

    @Test fun noConnectionGivesUpWithIOException() {
        // Port 1 on loopback is expected to refuse the connection.
        assertThrows(IOException::class.java) { runBlocking { Api.download("http://127.0.0.1:1/x") } }
    }
}
