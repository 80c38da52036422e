/*
 * Drives the plugin under Robolectric through the same channels a Dart app uses, and prints what
 * comes back. The run creates view 1 and hooks printing receivers onto that view's event stream
 * and onto the download stream. The media property then leads through load, play and position, and
 * the download property leads through headers, service start, configuration and state. Every wait
 * runs the main looper through the host's await, so events and replies are handled on the thread
 * that checks for them.
 */
package app.bridge

import io.flutter.plugin.common.StandardMessageCodec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays a Flutter app's part by hand, under Robolectric: the stand-in engine with the plugin
 * attached and view 1 created, then what a Dart app sends for -Dmedia=URL and -Ddownload=URL.
 * Prints every event and every reply. Started by name: mvn -B test -Dtest=ExampleHost ...
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val host = TestHost()

    /**
     * Each reply is a list: one result, or code, message and details on error. Every item goes
     * through describe before it is printed.
     */
    private fun send(api: String, method: String, arg: Any?) =
        println("reply to $method: " + host.call(api, method, arg).map { describe(it) })

    /**
     * Turns the custom message objects into plain lists and maps, so that println shows their
     * fields. A batch prints as each name mapped to its item's field list, and any other value
     * passes through unchanged.
     */
    private fun describe(value: Any?): Any? = when (value) {
        is Messages.Position -> value.toList()
        is Messages.DownloadBatch -> (value.toList()[0] as Map<*, *>?)?.mapValues { (it.value as Messages.DownloadItem).toList() }
        else -> value
    }

    @Test
    fun run() {
        host.createView(1)
        // Each receiver decodes the message, keeps it in the host's list that the await conditions
        // read, and prints it.
        for ((channel, events) in listOf(TestHost.VIDEO_EVENTS + 1 to host.videoEvents, TestHost.DOWNLOAD_EVENTS to host.downloadEvents)) {
            host.engine.listen(channel) {
                val event = StandardMessageCodec.INSTANCE.decodeMessage(it)
                events.add(event)
                println("event on $channel: $event")
            }
        }
        // Subscribes to the download stream; createView already subscribed to the view's own
        // stream.
        host.listen(TestHost.DOWNLOAD_EVENTS)
        System.getProperty("media")?.let { url ->
            send("FlutterApi", "loadRequest", Messages.WebViewRequest.fromList(arrayListOf(1L, null, url, null, null, HashMap<String, String>(), null)))
            // An error on the view stream arrives as a three-item list, so the wait also ends when
            // loading fails.
            host.await("initialized") { host.events("initialized").isNotEmpty() || host.videoEvents.any { it is List<*> && it.size == 3 } }
            send("FlutterApi", "play", host.viewRequest(1))
            // The second is measured by the wall clock, while await keeps running the main looper
            // so that playback advances.
            val end = System.currentTimeMillis() + 1000
            host.await("one second of playback") { System.currentTimeMillis() > end }
            send("FlutterApi", "getPosition", host.viewRequest(1))
        }
        System.getProperty("download")?.let { url ->
            send("FlutterApi", "setHeaders", Messages.Headers.fromList(arrayListOf(HashMap<String, String>())))
            // setHeaders asks for the download service, and that start intent has to be delivered
            // before anything is queued.
            host.runDownloadService()
            send("Api", "setConfig", Messages.LicenseInfo.fromList(arrayListOf("example", url, null, "", null)))
            // setConfig sends another start intent, which must reach the service before the item
            // downloads.
            host.runDownloadService()
            // Downloads get sixty seconds instead of the default ten, and either outcome ends the
            // wait.
            host.await("the download", 60) { host.events("completed", host.downloadEvents).isNotEmpty() || host.events("failed", host.downloadEvents).isNotEmpty() }
            send("Api", "getState", null)
        }
        host.close()
    }
}
