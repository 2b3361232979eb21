/*
 * Tests EPGWorkerModule end to end: a small XMLTV guide is served from a local HTTP server, both
 * plain and gzipped, and the tests read the JSON the module passes to its success callback. Each
 * test builds the module through EPGWorkerPackage, as React Native would. The fetch helper turns
 * the module's asynchronous callbacks into a synchronous pair. The top-level parseEPGDate is
 * tested directly for offset handling and for rejecting malformed input.
 */
package com.ixtato.vapptv.worker

import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.text.ParseException
import java.time.Instant
import java.time.OffsetDateTime
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class EPGWorkerModuleTest {
    /**
     * The guide holds two channels, a programme with unparseable times, one without a desc, and a
     * non-ASCII title to check UTF-8 decoding.
     */
    private val guide = """<?xml version="1.0" encoding="UTF-8"?>
        <tv><channel id="a"/><channel id="b"/>
        <programme channel="a" start="20240101120000 +0700" stop="20240101130000 +0700"><title>Thời sự</title><desc>News</desc></programme>
        <programme channel="a" start="soon" stop="later"><title>Bad time</title></programme>
        <programme channel="b" start="20240101120000 +0000" stop="20240101123000 +0000"><title>Film</title></programme>
        <programme channel="a" start="20240101130000 +0700" stop="20240101140000 +0700"><title>Sport</title><desc>Ball</desc></programme>
        </tv>""".toByteArray()
    /**
     * Port 0 lets the system pick a free port, which fetch reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(guide) } }.toByteArray()
        mapOf("/guide.xml" to guide, "/guide.xml.gz" to gz).forEach { (path, body) ->
            createContext(path) { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
        }
        start()
    }
    private val module = EPGWorkerPackage()
        .createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication())).single() as EPGWorkerModule

    @After
    fun stop() = server.stop(0)

    /**
     * Returns the success and error arguments as a pair, with at most one of them non-null. A null
     * error argument is stored as an empty string, so the wait still ends. If neither callback
     * fires within 10 seconds, both values come back null.
     */
    private fun fetch(path: String): Pair<String?, String?> {
        var success: String? = null
        var error: String? = null
        module.fetchAndParseEPG("http://127.0.0.1:${server.address.port}$path",
            Callback { success = it[0] as String }, Callback { error = it[0] as String? ?: "" })
        val deadline = System.currentTimeMillis() + 10_000
        while (success == null && error == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return success to error
    }

    private fun instant(iso: String) = OffsetDateTime.parse(iso).toInstant()

    @Test
    fun registersAsEPGWorker() {
        assertEquals("EPGWorker", module.name)
    }

    @Test
    fun givesEachChannelItsOwnProgrammesPlainOrGzipped() {
        val (json, error) = fetch("/guide.xml")
        assertNull(error)
        val channels = JSONArray(json)
        assertEquals(2, channels.length())
        val a = channels.getJSONObject(0).getJSONArray("programs")
        val b = channels.getJSONObject(1).getJSONArray("programs")
        assertEquals(listOf("a", "b"), (0..1).map { channels.getJSONObject(it).getString("id") })
        assertEquals(listOf("Thời sự", "Sport"), (0..1).map { a.getJSONObject(it).getString("title") })
        assertEquals("News", a.getJSONObject(0).getString("description"))
        // 12:00 at +0700 is 05:00 UTC, so the offset must be applied rather than dropped.
        assertEquals(Instant.parse("2024-01-01T05:00:00Z"), instant(a.getJSONObject(0).getString("start")))
        assertEquals(Instant.parse("2024-01-01T07:00:00Z"), instant(a.getJSONObject(1).getString("stop")))
        assertEquals(1, b.length())
        // A programme with no desc element still gets a description field, set to an empty string.
        assertEquals("", b.getJSONObject(0).getString("description"))

        // The gzipped copy must yield exactly the same JSON string as the plain one.
        assertEquals(json to null, fetch("/guide.xml.gz"))
    }

    @Test
    fun failureReachesOnlyErrorCallback() {
        // No context is registered for this path, so the server answers with an error status.
        val (json, error) = fetch("/missing.xml")
        assertNull(json)
        assertTrue(error!!.isNotEmpty())
    }

    @Test
    fun parsesEPGDateToTheSameInstant() {
        assertEquals(Instant.parse("2024-01-01T05:00:00Z"), instant(parseEPGDate("20240101120000 +0700")))
        // A timestamp without an offset is read as UTC.
        assertEquals(Instant.parse("2024-01-01T12:00:00Z"), instant(parseEPGDate("20240101120000")))
    }

    @Test(expected = ParseException::class)
    fun rejectsUnparseableEPGDate() {
        parseEPGDate("2024-01-01 12:00")
    }
}
