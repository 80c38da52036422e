/*
 * Exercises the download path end to end against the local HTTP server. Each test starts a session
 * with a header and runs the service that setHeaders asked for, then adds items through setConfig
 * and runs the service again for the add intent. The download events that the host collects are
 * filtered by item name, and states turns them into the sequence of state words that the
 * assertions compare.
 */
package app.bridge

import net.xcream.xcream_video_player.XcreamDownloadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val host = TestHost()

    @Before
    fun startSession() {
        // Subscribes to the download stream before any download starts, so no early event is lost.
        host.listen(TestHost.DOWNLOAD_EVENTS)
        host.call("FlutterApi", "setHeaders", Messages.Headers.fromList(arrayListOf(mapOf("X-Token" to "secret"))))
        // Delivers the start intent that setHeaders issued; without it the next runDownloadService
        // would take the wrong intent.
        host.runDownloadService()
    }

    @After
    fun close() = host.close()

    private fun download(name: String, url: String) {
        // The fields are the name, the url, no params, an empty license url and no extras.
        host.call("Api", "setConfig", Messages.LicenseInfo.fromList(arrayListOf(name, url, null, "", null)))
        // setConfig leads to sendAddDownload, whose start intent must reach the service before the
        // item is queued.
        host.runDownloadService()
    }

    /**
     * Keeps events whose first item is a map, and only those for this name.
     */
    private fun events(name: String) = host.downloadEvents.filterIsInstance<List<*>>()
        .map { it[0] as Map<*, *> }.filter { it["name"] == name }

    private fun states(name: String) = events(name).map { it["event"] }

    private fun downloaded(name: String): String {
        // A one-second WAV holds 16,000 data bytes plus a 44-byte header, 16,044 bytes in all.
        val url = host.serve("/$name.wav", TestHost.wav(1000))
        download(name, url)
        host.await("completed") { "completed" in states(name) }
        return url
    }

    /**
     * getState replies with one batch, whose first field maps each download's name to its item.
     */
    private fun state(): Map<*, *> = (host.call("Api", "getState", null).single() as Messages.DownloadBatch).toList()[0] as Map<*, *>

    @Test
    fun setHeadersStartsTheServiceAndSendsTheHeadersWithDownloads() {
        host.call("FlutterApi", "setHeaders", Messages.Headers.fromList(arrayListOf(mapOf("X-Token" to "other"))))
        // setHeaders alone must have asked for the download service.
        assertEquals(XcreamDownloadService::class.java.name, shadowOf(host.context).peekNextStartedService()!!.component!!.className)
        host.runDownloadService()
        downloaded("headers")
        // The server's Headers store keys with only the first letter capitalised, so X-Token is
        // read back as X-token.
        assertTrue(host.requestHeaders.all { it["X-token"] == listOf("other") })
    }

    @Test
    fun setConfigDownloadsTheItem() {
        downloaded("item")
        // distinct folds the repeated downloading events that progress produces.
        assertEquals(listOf("queued", "downloading", "completed"), states("item").distinct())
    }

    @Test
    fun setItemRemovesTheDownload() {
        downloaded("removed")
        host.call("Api", "setItem", Messages.MediaSource.fromList(arrayListOf("removed", "")))
        host.runDownloadService()
        // The index drops the row on the download thread; the removing event comes on the main looper.
        host.await("removing, then removed") { "removing" in states("removed") && !state().containsKey("removed") }
    }

    @Test
    fun getStateListsDownloadsWithStateAndProgress() {
        val url = downloaded("listed")
        val item = (state()["listed"] as Messages.DownloadItem).toList()
        // The item lists the name, the url, the state word and a progress of 1.0 when finished.
        assertEquals(listOf("listed", url, "completed", 1.0), item)
    }

    @Test
    fun aCompletedDownloadPlaysOffline() {
        val url = downloaded("offline")
        // The path now answers 404, so the view can only initialise from the download cache.
        host.server.removeContext("/offline.wav")
        host.createView(12)
        host.load(12, url)
        host.await("initialized") { host.events("initialized").isNotEmpty() }
    }

    @Test
    fun failedDownloadSendsFailedWithItsError() {
        // The path was never served, so every request answers 404.
        download("broken", host.url("/broken.wav"))
        host.await("failed", 30) { "failed" in states("broken") }
        val event = events("broken").last()
        assertEquals(listOf("failed", host.url("/broken.wav")), listOf(event["event"], event["url"]))
        // Besides its state and url, a failed event carries an error entry.
        assertTrue(event.containsKey("error"))
    }
}
