/*
 * Checks the plugin's attachment to the engine and how handler failures reach Dart. While
 * attached, every API method channel must have a handler and a created view must be live. After
 * detach, the handlers must be gone and the views released. A second test shows the shape of the
 * reply that a throwing handler produces.
 */
package app.bridge

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val host = TestHost()

    @After
    fun close() = host.close()

    @Test
    fun attachRegistersFactoryAndHandlersAndDetachRemovesThemAndReleasesViews() {
        // Channels are named dev.flutter.pigeon, then the API, then the method: four Api methods
        // and ten FlutterApi methods.
        val channels = listOf("getState", "setEnabled", "setConfig", "setItem").map { "dev.flutter.pigeon.Api.$it" } +
            listOf("loadRequest", "getPosition", "setPlaybackSpeed", "dispose", "pause", "play", "setHeaders",
                "setVolume", "seekTo", "setLooping").map { "dev.flutter.pigeon.FlutterApi.$it" }
        val view = host.createView(1)
        view.seekTo(700)
        assertTrue(channels.all { host.engine.hasHandler(it) })
        val batch = host.call("Api", "getState", null).single() as Messages.DownloadBatch
        // With no downloads yet, the batch's single field is null.
        assertNull(batch.toList().single())

        host.detach()
        assertFalse(channels.any { host.engine.hasHandler(it) })
        // The position seeked to 700 reads 0 once detach has released the view.
        assertEquals(0L, view.getPosition())
        assertNotSame(view, host.createView(1))
    }

    @Test
    fun aThrowingHandlerRepliesWithTheWrappedError() {
        // View 404 was never created, so the handler throws.
        val reply = host.call("FlutterApi", "getPosition", host.viewRequest(404))
        // The reply's first two items are the exception's class name and simple name.
        assertEquals(listOf("java.lang.NullPointerException", "NullPointerException"), reply.take(2))
        // The third item holds the cause and the stack trace as text.
        assertTrue((reply[2] as String).startsWith("Cause: null, Stacktrace: java.lang.NullPointerException"))
    }
}
