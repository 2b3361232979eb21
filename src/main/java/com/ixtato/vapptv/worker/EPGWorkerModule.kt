/*
 * Downloads an XMLTV guide over HTTP on a background thread and parses it with DOM. The body is
 * gunzipped first when the URL path ends in .gz. The result goes back to React Native as a JSON
 * string: an array of channels, each with an id and a programs array of title, start, stop and
 * description. Exactly one of the two callbacks runs, always posted to the main looper. Programmes
 * whose times fail parseEPGDate are dropped, and the rest of the guide is still returned.
 */
package com.ixtato.vapptv.worker

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.xml.parsers.DocumentBuilderFactory

class EPGWorkerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "EPGWorker" // Tên phải khớp với tên import trong React Native
    }

    @ReactMethod
    fun fetchAndParseEPG(urlString: String, successCallback: Callback, errorCallback: Callback) {
        // A plain new thread keeps network and parsing off the calling thread, and any exception
        // it throws ends in the outer catch.
        Thread {
            try {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000

                val content = try {
                    val inputStream: InputStream = when {
                        // Decompression depends only on the URL path suffix, and the path excludes
                        // the query string.
                        url.path.endsWith(".gz") -> GZIPInputStream(connection.inputStream)
                        else -> connection.inputStream
                    }

                    val reader = BufferedReader(InputStreamReader(inputStream))
                    // The whole body is read into one in-memory string before parsing, and use
                    // closes the reader and the streams under it.
                    reader.use { it.readText() }
                } finally {
                    // Disconnect runs even when reading throws, and that exception still reaches
                    // the outer catch.
                    connection.disconnect()
                }

                val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                val xml = builder.parse(ByteArrayInputStream(content.toByteArray(Charsets.UTF_8)))

                val result = JSONArray()
                val channelNodeList: NodeList = xml.getElementsByTagName("channel")
                val programNodeList: NodeList = xml.getElementsByTagName("programme")

                // Every programme is scanned once per channel. A channel with no matching
                // programmes still gets an empty programs array, and programmes naming no listed
                // channel are never emitted.
                for (i in 0 until channelNodeList.length) {
                    val channel = channelNodeList.item(i) as Element
                    val channelId = channel.getAttribute("id")
                    val programsForChannel = JSONArray()

                    // Lọc chương trình theo kênh
                    (0 until programNodeList.length)
                        .map { programNodeList.item(it) as Element }
                        .filter { it.getAttribute("channel") == channelId }
                        .forEach {
                            val program = try {
                                JSONObject().apply {
                                    // A missing title or desc child yields an empty string rather
                                    // than an error.
                                    put("title", it.getElementsByTagName("title").item(0)?.textContent ?: "")
                                    // A missing start or stop attribute comes back as an empty
                                    // string, gets " +0000" appended, fails to parse, and so drops
                                    // the programme.
                                    put("start", parseEPGDate(it.getAttribute("start")))
                                    put("stop", parseEPGDate(it.getAttribute("stop")))
                                    put("description", it.getElementsByTagName("desc").item(0)?.textContent ?: "")
                                }
                            } catch (e: ParseException) {
                                return@forEach // Bỏ qua chương trình có thời gian không đọc được, giữ phần còn lại
                            }
                            programsForChannel.put(program)
                        }

                    // Tạo JSON cho từng kênh
                    val channelObject = JSONObject().apply {
                        put("id", channelId)
                        put("programs", programsForChannel)
                    }
                    result.put(channelObject)
                }

                // Callbacks are posted to the main looper rather than invoked from this worker
                // thread.
                Handler(Looper.getMainLooper()).post {
                    successCallback.invoke(result.toString())
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    // Only the exception message is passed, and it can be null.
                    errorCallback.invoke(e.message)
                }
            }
        }.start()
    }
}

/**
 * Turns XMLTV time text into ISO-8601 with a numeric offset, rendered in the device's default time
 * zone. Input with no space gets " +0000" appended, so bare fourteen-digit times are read as UTC.
 * Unparseable text throws ParseException to the caller.
 */
@Throws(ParseException::class)
fun parseEPGDate(dateString: String): String {
    // Định dạng đầu vào của chuỗi ngày tháng
    val inputFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())

    // Định dạng đầu ra cho timestamp mà JavaScript có thể hiểu
    val outputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())

    // XMLTV coi thời gian không có múi giờ là UTC
    val date = inputFormat.parse(if (' ' in dateString) dateString else "$dateString +0000")!!  // Phân tích chuỗi ngày tháng
    return outputFormat.format(date)  // Chuyển đổi thành định dạng JavaScript mong muốn
}
