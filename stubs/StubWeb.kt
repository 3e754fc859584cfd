// Stand-in for DuckDuckGo's HTML search page (html.duckduckgo.com/html/) and the web: the pages of
// pages.txt (name|title|text), served at /pages/<name>; a search lists those holding every query word.
package top.dorrebex.stub

import java.io.File
import java.net.URLEncoder

internal class StubWeb(dir: File, private val base: String) {
    private val pages = File(dir, "pages.txt").readLines().filter { '|' in it }.map { it.split('|', limit = 3) }

    fun search(q: String): String {
        val words = q.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        // Unlike DuckDuckGo, which searches and ranks the whole web, this stub returns only local
        // pages whose title or text holds every query word as a substring, in file order.
        val hits = pages.filter { p -> words.isNotEmpty() && words.all { it in (p[1] + " " + p[2]).lowercase() } }
        val items = hits.joinToString("\n") { (name, title, text) ->
            val link = "//duckduckgo.com/l/?uddg=" + URLEncoder.encode("$base/pages/$name", "UTF-8") + "&amp;rut=" + name.hashCode()
            var snip = esc(text.take(160))
            words.forEach { w -> snip = snip.replace(Regex(Regex.escape(w), RegexOption.IGNORE_CASE)) { "<b>${it.value}</b>" } }
            """<div class="result results_links results_links_deep web-result"><div class="links_main links_deep result__body">
<h2 class="result__title"><a rel="nofollow" class="result__a" href="$link">${esc(title)}</a></h2>
<a class="result__snippet" href="$link">$snip</a></div></div>"""
        }.ifEmpty { """<div class="no-results">No results.</div>""" }
        return """<!DOCTYPE html><html><head><title>${esc(q)} at DuckDuckGo</title></head><body><div id="links" class="results">
$items
</div></body></html>"""
    }

    fun page(name: String): String? = pages.find { it[0] == name }?.let { (_, title, text) ->
        "<html><head><title>${esc(title)}</title><style>body{font:16px serif}</style><script>var seen=1;</script></head>" +
            "<body><h1>${esc(title)}</h1><p>${esc(text)}</p></body></html>"
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
