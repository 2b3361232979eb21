/*
 * Runs the EPG worker module once under Robolectric against the guide URL in the epg.url system
 * property, then prints the module name with whichever callback answered: the JSON string or the
 * error.
 */
package com.ixtato.vapptv.worker

import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Does React Native's part: mvn test -Dtest=EPGExample -Depg.url=http://127.0.0.1:8000/guide.xml
@RunWith(RobolectricTestRunner::class)
class EPGExample {
    @Test
    fun run() {
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        val module = EPGWorkerPackage().createNativeModules(context).single() as EPGWorkerModule
        var answer: String? = null
        module.fetchAndParseEPG(System.getProperty("epg.url", ""),
            Callback { answer = "JSON: ${it[0]}" }, Callback { answer = "Error: ${it[0]}" })
        // The module answers through callbacks rather than a return value, so this loop keeps
        // running work queued on the main looper and polls every 10 ms until either callback sets
        // answer.
        while (answer == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println("${module.name} -> $answer")
    }
}
