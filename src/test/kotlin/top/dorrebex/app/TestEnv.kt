package top.dorrebex.app

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import top.dorrebex.stub.StubServer

/** Test setup: the stand-in server (stubs/) and MainActivity launched over given prefs. */
object TestEnv {
    /** Started once per JVM on a free loopback port; Api is pointed at it through dorrebex.api / dorrebex.search. */
    val server = StubServer()

    // Set again on each use: a test class in another class loader (Robolectric sandbox or not) has its own server.
    private fun point() {
        System.setProperty("dorrebex.api", server.url)
        System.setProperty("dorrebex.search", server.searchUrl)
    }

    /** A fresh account + key on the stand-in (allowed models: empty = all). */
    fun newKey(models: List<String> = emptyList(), tokenLimit: Long = 1_000_000, type: String = "tokens"): String =
        server.newKey(models, tokenLimit, type).also { point() }

    /** Writes the prefs "smert" (api_key = key when not null, plus String/Boolean extras), then launches MainActivity. */
    fun launch(key: String?, vararg prefs: Pair<String, Any>): ActivityScenario<MainActivity> {
        point()
        val e = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("smert", Context.MODE_PRIVATE).edit()
        if (key != null) e.putString("api_key", key)
        for ((k, v) in prefs) if (v is Boolean) e.putBoolean(k, v) else e.putString(k, v.toString())
        e.commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }
}
