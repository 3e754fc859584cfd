/*
 * Talks to the API service over HttpURLConnection: auth and key checks go as JSON POSTs, and it
 * also loads the model list, streams chat completions, draws or edits images, and scrapes a search
 * page and web pages into plain text. Every public call runs inside call, which moves the work to
 * Dispatchers.IO and retries Retryable failures. Each request goes through open, which sets the
 * headers, sends an optional JSON body and turns HTTP and connection errors into exceptions. The
 * base URLs are read from system properties on every request, and lang is shared mutable state
 * sent with all of them.
 */
package top.dorrebex.app

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Клиент API-сервиса, поиска и веб-страниц. Адреса — из System properties dorrebex.api / dorrebex.search. */
object Api {
    /**
     * Sent as Accept-Language on every request, so a change applies from the next call on.
     */
    var lang: String = "ru"
    /**
     * A getter, not a stored value: the property is read again on each request, so setting it at
     * runtime redirects later calls.
     */
    private val api get() = System.getProperty("dorrebex.api", "https://api-service.example")
    private val searchUrl get() = System.getProperty("dorrebex.search", "https://html.duckduckgo.com/html/")

    /**
     * These three go through post with no Authorization header; the body is the serialized request
     * and the answer is decoded into the given type.
     */
    suspend fun authPromo(promo: String): AuthResp = post("/api/auth/promo", JSON.encodeToString(PromoReq(promo)))
    suspend fun authKey(key: String): AuthResp = post("/api/auth/key", JSON.encodeToString(KeyReq(key)))
    suspend fun checkKey(key: String): CheckResp = post("/api/key/check", JSON.encodeToString(CheckReq(key)))
    /**
     * No body, so open leaves the default GET method in place.
     */
    suspend fun getModels(): List<ModelInfo> = call { JSON.decodeFromString<ModelsResp>(text(open("$api/api/models"))).models }
    /**
     * Any URL is fetched with the same headers and retries as API calls, but without a key; the
     * whole body is read into memory.
     */
    suspend fun download(url: String): ByteArray = call { open(url).inputStream.use { it.readBytes() } }

    /** Streams a chat completion; onDelta gets each piece of text as it comes (called from an IO thread); returns the whole text. */
    suspend fun chat(key: String, model: String, messages: List<ChatMsgDto>, onDelta: (String) -> Unit): String = call {
        // The key goes out as a Bearer token, and the response is read as server-sent events, one
        // line at a time.
        val c = open("$api/v1/chat/completions", JSON.encodeToString(ChatReq(model, messages)), key)
        val sb = StringBuilder()
        c.inputStream.bufferedReader().useLines { lines ->
            for (l in lines) {
                // Blank lines and other event fields are skipped; only "data:" lines carry
                // payload.
                if (!l.startsWith("data:")) continue
                // substring(5) drops the five characters of "data:", and trim removes the space
                // that usually follows.
                val d = l.substring(5).trim()
                // The end marker stops reading, and useLines then closes the reader.
                if (d == "[DONE]") break
                // A data line that does not decode as Chunk throws out of call, and it is not
                // retried because it is not a Retryable.
                val piece = JSON.decodeFromString<Chunk>(d).choices.firstOrNull()?.delta?.content
                if (!piece.isNullOrEmpty()) { sb.append(piece); onDelta(piece) }
            }
        }
        sb.toString()
    }

    /** Draws a picture, or edits `image` (PNG/JPEG bytes) when given; returns the picture's URL. */
    suspend fun image(key: String, model: String, prompt: String, image: ByteArray? = null): String = call {
        // JPEG data begins with the byte 0xFF, so that byte picks the jpeg label; any other first
        // byte is labeled png.
        val data = image?.let { "data:image/" + (if (it.firstOrNull() == 0xFF.toByte()) "jpeg" else "png") + ";base64," + Base64.encodeToString(it, Base64.NO_WRAP) }
        val path = if (image == null) "generations" else "edits"
        val r = JSON.decodeFromString<ImgResp>(text(open("$api/v1/images/$path", JSON.encodeToString(ImgReq(model, prompt, data)), key)))
        // A successful reply with an empty data list still fails, as an ApiException with code
        // 200.
        r.data.firstOrNull()?.url ?: throw ApiException(200, "no image")
    }

    /** Web search through the dorrebex.search URL (DuckDuckGo's HTML page): plain text list of title / link / snippet. */
    suspend fun search(query: String): String = call {
        val base = searchUrl
        // The query is added with '&' when the base already has a query string, otherwise with
        // '?'. For example, the default base becomes ".../html/?q=cats".
        val html = text(open(base + (if ('?' in base) "&" else "?") + "q=" + URLEncoder.encode(query, "UTF-8")))
        val links = Regex("<a[^>]*class=\"result__a\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL).findAll(html).toList()
        val snips = Regex("class=\"result__snippet\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL).findAll(html).toList()
        // At most 8 results are kept. A snippet is paired with its link by index, and a result
        // with no snippet at that index gets an empty third line.
        links.take(8).mapIndexed { i, m ->
            var href = plain(Regex("href=\"([^\"]*)\"").find(m.value)?.groupValues?.get(1) ?: "")
            // When the link carries a uddg parameter, its URL-decoded value replaces the whole
            // link.
            Regex("uddg=([^&]+)").find(href)?.let { href = URLDecoder.decode(it.groupValues[1], "UTF-8") }
            // Protocol-relative links ("//host/...") get an https scheme so they can be fetched
            // later.
            if (href.startsWith("//")) href = "https:$href"
            "${plain(m.groupValues[1])}\n$href\n${snips.getOrNull(i)?.let { plain(it.groupValues[1]) } ?: ""}"
        }.joinToString("\n\n").ifEmpty { "—" }
    }

    /** A web page's readable text (tags stripped, cut to a sane length). */
    suspend fun fetchPage(url: String): String = call {
        // Script, style and noscript blocks are cut first, together with their contents; the \1
        // backreference makes each match end at the same tag name. The rest is flattened by plain
        // and cut to 8000 characters.
        plain(text(open(url)).replace(Regex("<(script|style|noscript)\\b.*?</\\1>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), " ")).take(8000)
    }

    /**
     * Inline and reified so that decodeFromString can see T; path is appended to the API base.
     */
    private suspend inline fun <reified T> post(path: String, body: String): T = call { JSON.decodeFromString<T>(text(open("$api$path", body))) }

    // Tags out, entities decoded, whitespace collapsed.
    private fun plain(html: String): String = html.replace(Regex("<[^>]*>"), " ")
        .replace(Regex("&#(x?)([0-9a-fA-F]+);")) { runCatching { it.groupValues[2].toInt(if (it.groupValues[1].isEmpty()) 10 else 16).toChar().toString() }.getOrDefault(" ") }
        .replace("&nbsp;", " ").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        .replace(Regex("\\s+"), " ").trim()

    /**
     * Reads the whole body, decodes it as UTF-8 and closes the stream.
     */
    private fun text(c: HttpURLConnection) = c.inputStream.use { it.readBytes().decodeToString() }

    /** Connects and checks the answer: HTTP errors become ApiException, 429/5xx and failed connections Retryable (cause = the error). */
    private fun open(url: String, body: String? = null, key: String? = null): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        // The read timeout of 120 s is much longer than the 15 s connect timeout, since a streamed
        // reply can pause between pieces.
        c.connectTimeout = 15_000; c.readTimeout = 120_000
        c.setRequestProperty("Accept-Language", lang)
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
        key?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // Reading responseCode is what sends the request. Any IOException up to that point, while
        // connecting, writing the body or waiting, becomes a Retryable.
        val code = try {
            if (body != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            c.responseCode
        } catch (e: IOException) { throw Retryable(e.toString()).apply { initCause(e) } }
        // On 2xx the open connection is returned, and the caller reads its stream.
        if (code in 200..299) return c
        // The server's error text is taken from errorStream. If there is none, or reading it
        // fails, an empty string is used.
        val e = ApiException(code, runCatching { c.errorStream?.use { it.readBytes().decodeToString() } }.getOrNull() ?: "")
        // Only 429 and 5xx are retried, with the ApiException as their cause, so a 503 that never
        // clears ends as ApiException(503). A 404 is thrown directly and never retried.
        throw if (code == 429 || code >= 500) Retryable("HTTP $code").apply { initCause(e) } else e
    }

    /** Runs on Dispatchers.IO; a Retryable failure is tried again up to 3 times, then its cause is thrown. */
    private suspend fun <T> call(block: () -> T): T = withContext(Dispatchers.IO) {
        // Holds the cause of the latest Retryable, which is what is thrown once all tries are used
        // up.
        var last: Throwable? = null
        for (i in 0 until 3) {
            // Three attempts in all, with waits of 500 ms and then 1000 ms between them and no
            // wait after the last. Exceptions that are not Retryable escape at once.
            try { return@withContext block() } catch (e: Retryable) { last = e.cause; if (i < 2) delay(500L shl i) }
        }
        throw last!!
    }
}
