// Stand-in for the API service (accounts, promo codes, keys, models, streamed chat completions,
// images); with StubWeb also for DuckDuckGo's HTML search and the pages it finds. Data files:
// promos.txt, models.json, pages.txt in stubs/ (-Ddorrebex.stubs=<dir>). Alone: main(port).
package top.dorrebex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.*

class StubServer(port: Int = 0, dir: File = File(System.getProperty("dorrebex.stubs", "stubs"))) {
    class Acct(val user: String, val key: String, val type: String, val limit: Long, val models: List<String>) { @Volatile var used = 0L }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${http.address.port}"
    val searchUrl = "$url/html/"
    private val keys = ConcurrentHashMap<String, Acct>()
    private val usedPromos = ConcurrentHashMap.newKeySet<String>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    // code username type token_limit
    private val promos = File(dir, "promos.txt").readLines().map { it.trim().split(Regex("\\s+")) }.filter { it.size == 4 && !it[0].startsWith("#") }.associateBy { it[0] }
    private val modelsText = File(dir, "models.json").readText()
    private val modelIds = Json.parseToJsonElement(modelsText).jsonObject["models"]!!.jsonArray.map { it.jsonObject.s("id") }
    private val web = StubWeb(dir, url)

    init {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        route("/api/auth/promo") { ex ->
            val code = body(ex).s("promo").trim().uppercase()
            val p = promos[code]
            send(ex, 200, when {
                p == null -> fail("Unknown promo code")
                !usedPromos.add(code) -> fail("This promo code has already been used")
                else -> account(keys.getValue(newKey(emptyList(), p[3].toLong(), p[2], p[1])))
            })
        }
        route("/api/auth/key") { ex -> send(ex, 200, keys[body(ex).s("key").trim()]?.let { account(it) } ?: fail("Unknown key")) }
        route("/api/key/check") { ex ->
            val a = keys[body(ex).s("key").trim()]
            send(ex, 200, if (a == null) fail("Unknown key") else buildJsonObject {
                put("ok", true)
                putJsonObject("info") {
                    put("type", a.type); put("token_limit", a.limit); put("tokens_used", a.used)
                    put("remaining", maxOf(0, a.limit - a.used)); put("models", JsonArray(a.models.map { JsonPrimitive(it) }))
                    put("expires_at", System.currentTimeMillis() / 1000 + 30 * 86400); put("active", true)
                }
            })
        }
        route("/api/models") { ex -> send(ex, 200, modelsText) }
        route("/v1/chat/completions") { ex ->
            val b = body(ex)
            val a = auth(ex, b.s("model")) ?: return@route
            val msgs = b["messages"]!!.jsonArray.map { it.jsonObject }
            // Unlike a model-backed completion, which writes new text, this stub streams back the
            // last user message in about three chunks 30 ms apart. For example, "Новое" with chunk
            // size (5+2)/3 = 2 is sent as "Но", "во", "е".
            val reply = msgs.lastOrNull { it.s("role") == "user" }?.s("content") ?: ""
            a.used += tokens(msgs.sumOf { it.s("content").length }) + tokens(reply.length)
            ex.responseHeaders.set("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            for (piece in reply.chunked(maxOf(1, (reply.length + 2) / 3))) {
                ex.responseBody.write("data: {\"choices\":[{\"delta\":{\"content\":${JsonPrimitive(piece)}}}]}\n\n".toByteArray())
                ex.responseBody.flush(); Thread.sleep(30)
            }
            ex.responseBody.write("data: [DONE]\n\n".toByteArray())
        }
        route("/v1/images/") { ex ->
            val b = body(ex)
            val a = auth(ex, b.s("model")) ?: return@route
            a.used += tokens(b.s("prompt").length)
            val png = if (ex.requestURI.path.endsWith("edits")) StubImages.invert(Base64.getDecoder().decode(b.s("image").substringAfter(",")))
                else StubImages.solid(b.s("prompt"))
            if (png == null) return@route send(ex, 400, err("Unreadable image"))
            val id = UUID.randomUUID().toString().take(8) + ".png"
            files[id] = png
            send(ex, 200, """{"data":[{"url":"$url/files/$id"}]}""")
        }
        route("/files/") { ex -> files[ex.requestURI.path.substringAfterLast('/')]?.let { send(ex, 200, it, "image/png") } ?: send(ex, 404, err("Not found")) }
        route("/html/") { ex ->
            val form = ex.requestURI.rawQuery ?: ex.requestBody.readBytes().decodeToString()
            val q = form.split('&').firstOrNull { it.startsWith("q=") }?.let { URLDecoder.decode(it.substring(2), "UTF-8") } ?: ""
            send(ex, 200, web.search(q), "text/html; charset=utf-8")
        }
        route("/pages/") { ex -> web.page(ex.requestURI.path.substringAfterLast('/'))?.let { send(ex, 200, it, "text/html; charset=utf-8") } ?: send(ex, 404, "Not found", "text/plain") }
        http.start()
    }

    /** A fresh account and its key (allowed models: empty = all; type "tokens" or "unlimited"). */
    fun newKey(models: List<String> = emptyList(), tokenLimit: Long = 1_000_000, type: String = "tokens", user: String = "user${keys.size + 1}"): String {
        val key = "dorrebex-" + UUID.randomUUID().toString().replace("-", "")
        keys[key] = Acct(user, key, type, tokenLimit, models)
        return key
    }

    fun stop() = http.stop(0)

    private fun tokens(chars: Int) = (chars + 3) / 4L
    private fun fail(msg: String) = buildJsonObject { put("ok", false); put("error", msg) }
    private fun err(msg: String) = buildJsonObject { putJsonObject("error") { put("message", msg) } }
    private fun account(a: Acct) = buildJsonObject {
        put("ok", true); put("token", "s-" + a.key.takeLast(12))
        putJsonObject("account") { put("username", a.user); putJsonArray("keys") { addJsonObject { put("value", a.key); put("primary", true) } } }
    }

    /** The key's account, or null after answering 401 (unknown key), 403 (model not allowed), 404 (no such model), 402 (tokens spent). */
    private fun auth(ex: HttpExchange, model: String): Acct? {
        val a = keys[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: ""]
        val e = when {
            a == null -> 401 to "Unknown key"
            a.models.isNotEmpty() && model !in a.models -> 403 to "Model $model is not allowed for this key"
            model !in modelIds -> 404 to "Unknown model $model"
            a.type != "unlimited" && a.used >= a.limit -> 402 to "Tokens are spent"
            else -> return a
        }
        send(ex, e.first, err(e.second))
        return null
    }

    private fun route(path: String, h: (HttpExchange) -> Unit) = http.createContext(path) { ex ->
        try { h(ex) } catch (e: Exception) { runCatching { send(ex, 500, err(e.toString())) } } finally { ex.close() }
    }

    private fun body(ex: HttpExchange) = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""

    private fun send(ex: HttpExchange, code: Int, body: Any, type: String = "application/json") {
        val b = body as? ByteArray ?: body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        ex.responseBody.write(b)
    }
}

fun main(args: Array<String>) {
    val s = StubServer(args.firstOrNull()?.toInt() ?: 0)
    println("API stand-in at ${s.url}: -Ddorrebex.api=${s.url} -Ddorrebex.search=${s.searchUrl}")
}
