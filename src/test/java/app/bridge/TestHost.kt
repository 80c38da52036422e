/*
 * Stands in for the Dart side of the tests: a Flutter engine with the plugin attached, collectors
 * for view and download events, and an HTTP server on a free local port. Tests send calls with the
 * right codec through call and await main-looper conditions. Download tests must follow each call
 * that starts the download service with runDownloadService, which delivers the pending intent.
 * close must run last, since it detaches the plugin if still attached, destroys the service and
 * stops the server.
 */
package app.bridge

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import net.xcream.xcream_video_player.XcreamDownloadService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf

/** The Dart side of a test: the stand-in engine with the plugin attached, and media on 127.0.0.1. */
internal class TestHost {
    val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Builds a Flutter engine on the Robolectric application context.
     */
    val engine = FlutterEngine(context)
    val plugin = XcreamVideoPlayerPlugin()
    /**
     * Decoded messages from every view stream that createView hooked up, in the order they
     * arrived.
     */
    val videoEvents = mutableListOf<Any?>()
    /**
     * Filled from construction on by the download-stream receiver registered in init.
     */
    val downloadEvents = mutableListOf<Any?>()
    /**
     * Every request's headers, across all served paths, in arrival order.
     */
    val requestHeaders = mutableListOf<Map<String, List<String>>>()
    /**
     * Port 0 lets the system pick a free port; url reads the chosen one back.
     */
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Lets close skip detach when a test has already detached.
     */
    private var attached = false
    /**
     * Built by the first runDownloadService and reused by later ones.
     */
    private var service: ServiceController<XcreamDownloadService>? = null

    init {
        // Registered before the plugin attaches, so no download event is missed.
        engine.listen(DOWNLOAD_EVENTS) { downloadEvents.add(StandardMessageCodec.INSTANCE.decodeMessage(it)) }
        plugin.onAttachedToEngine(engine.pluginBinding)
        attached = true
        server.start()
    }

    /** Serves the bytes at the path, with Range requests; any other path answers 404. */
    fun serve(path: String, bytes: ByteArray): String {
        // The handler is registered per path; any path never served answers 404.
        server.createContext(path) { exchange ->
            requestHeaders.add(exchange.requestHeaders)
            // Only the start of the range is read. For "bytes=100-" on 16,044 bytes the reply is
            // 206 with 15,944 bytes, and it always runs to the last byte.
            val range = exchange.requestHeaders.getFirst("Range")
            val start = range?.substringAfter("=")?.substringBefore("-")?.toInt() ?: 0
            exchange.responseHeaders.add("Content-Type", if (path.endsWith(".mp4")) "video/mp4" else "audio/wav")
            // The length sent is the byte count from start to the end, so the body written below
            // must match it.
            exchange.sendResponseHeaders(if (range == null) 200 else 206, (bytes.size - start).toLong())
            exchange.responseBody.use { it.write(bytes, start, bytes.size - start) }
        }
        return url(path)
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun createView(viewId: Int): VideoPlayerView {
        val view = engine.createView("xcream_video_view", viewId, HashMap<String, Any>()) as VideoPlayerView
        // Each view has its own stream, named by the prefix followed by the id.
        engine.listen(VIDEO_EVENTS + viewId) { videoEvents.add(StandardMessageCodec.INSTANCE.decodeMessage(it)) }
        // Asks the plugin to start that stream, as a subscription from Dart does.
        listen(VIDEO_EVENTS + viewId)
        return view
    }

    fun listen(channel: String) {
        // Sends the listen call on the channel, so the plugin's stream handler begins sending
        // events.
        engine.deliver(channel, StandardMessageCodec.INSTANCE.encodeMessage(listOf("listen", null)))
    }

    /** Sends a message as Dart does, encoded with the API's codec; returns the decoded reply list. */
    fun call(api: String, method: String, arg: Any?): List<*> {
        // Api messages use DataCodec and everything else uses ExtendedCodec; each codec knows only
        // its own custom types.
        val codec: StandardMessageCodec = if (api == "Api") Messages.DataCodec.INSTANCE else Messages.ExtendedCodec.INSTANCE
        // The argument goes as a one-item list, and the reply is decoded with the same codec.
        val reply = engine.deliver("dev.flutter.pigeon.$api.$method", codec.encodeMessage(arrayListOf(arg)))
        return codec.decodeMessage(reply) as List<*>
    }

    fun viewRequest(viewId: Long): Messages.ViewRequest = Messages.ViewRequest.fromList(arrayListOf(viewId))

    fun load(viewId: Long, url: String) = call("FlutterApi", "loadRequest",
        Messages.WebViewRequest.fromList(arrayListOf(viewId, null, url, null, null, HashMap<String, String>(), null)))

    /** Runs the main looper until the condition holds, for ten seconds unless said otherwise. */
    fun await(what: String, seconds: Int = 10, condition: () -> Boolean) {
        // Seconds is an Int, so seconds * 1000 is computed before it is widened to a Long.
        val end = System.currentTimeMillis() + seconds * 1000
        // The condition is checked first, so a condition that already holds returns without
        // running the looper.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each pass runs 10 ms of looper time, and the sleep gives worker threads such as
            // downloads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /**
     * An event counts when it is a list whose first item is a map with a matching event name;
     * three-item error lists never match.
     */
    fun events(name: String, events: List<Any?> = videoEvents): List<Map<*, *>> =
        events.filterIsInstance<List<*>>().mapNotNull { it[0] as? Map<*, *> }.filter { it["event"] == name }

    /** Does what Android does: a validated network, and the service that startService asked for. */
    fun runDownloadService() {
        // Marks the active network as having internet and as validated, so downloads find their
        // network requirement met.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
        // Waits for the start intent that the plugin or the session sent, and fails after ten
        // seconds if none came.
        await("a service intent") { shadowOf(context).peekNextStartedService() != null }
        val intent = shadowOf(context).nextStartedService
        // The first call creates the service; later calls hand the same instance the new intent.
        // Each start command uses start id 1.
        service = (service?.withIntent(intent) ?: Robolectric.buildService(XcreamDownloadService::class.java, intent).create())
            .startCommand(0, 1)
    }

    fun close() {
        if (attached) {
            // Detaching first releases the views and handlers before the service and server go
            // away.
            detach()
        }
        service?.destroy()
        server.stop(0)
    }

    fun detach() {
        // The test binding is the same one that init attached.
        plugin.onDetachedFromEngine(engine.pluginBinding)
        attached = false
    }

    companion object {
        /** Each view's own stream: this name followed by its viewId. */
        const val VIDEO_EVENTS = "net.xcream/xcream_video_player/videoEvents"
        const val DOWNLOAD_EVENTS = "net.xcream/xcream_video_player/downloadEvents"

        /** A mono 16-bit PCM WAV of the given length at 8 kHz. */
        fun wav(millis: Int): ByteArray {
            // At 8 kHz and 2 bytes a sample, 1000 ms gives 16,000 bytes. 16000 * millis must fit
            // in an Int, so millis stays under about 134,000.
            val data = 8000 * 2 * millis / 1000
            // The standard 44-byte header: RIFF size, a 16-byte fmt chunk, PCM, one channel, 8000
            // Hz, 16,000 bytes a second, 2-byte frames of 16 bits, then the data size.
            return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data).array()
        }
    }
}
