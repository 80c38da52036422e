/*
 * Turns one requested item into a download, and reports failures to registered callbacks and the
 * session's end to registered listeners. addItem builds a Widevine-configured media item and
 * prepares it with the shared HTTP factory. When prepared, it builds a request whose id is the
 * name. Only when a track carries DRM data does it fetch an offline license on a worker thread and
 * attach the key set id. The request then goes to the download service, while getDownloadRequest
 * looks up finished downloads in the shared manager's index. Callbacks always run on the main
 * thread, and listeners run on whichever thread calls release.
 */
package app.bridge

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import net.xcream.xcream_video_player.XcreamDownloadService
import org.json.JSONObject

/**
 * One download session: prepares items for download, sends them to the download service, and
 * tells its callbacks of failures and its listeners of its end.
 */
class DownloadSessionController(private val context: Context) {

    /**
     * Told when release ends this session.
     */
    interface Listener {
        fun onSessionReleased()
    }

    /**
     * Receives the item's name, its url, and the exception's message, or the exception's text when
     * there is no message.
     */
    interface Callback {
        fun onError(id: String, uri: String, error: String)
    }

    /**
     * Copy-on-write sets: adding the same object twice keeps one entry, and each notifying loop
     * walks a snapshot, so a listener or callback may add or remove itself while being called.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val callbacks = CopyOnWriteArraySet<Callback>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    /**
     * Prepares the item with Widevine DRM (params as the license request headers), fetches an
     * offline license where its tracks carry DRM data, and sends the request with the extras as its
     * data to the download service.
     */
    fun addItem(name: String, url: String, params: Map<String, String>?, licenseUrl: String, extras: Map<String, String>?) {
        // A null params map becomes an empty header map here and again for the license request.
        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(licenseUrl)
                    .setLicenseRequestHeaders(params ?: emptyMap())
                    .build()
            )
            .build()
        // The shared factory carries the headers that the latest createSession set, so preparation
        // sends them too.
        val httpDataSourceFactory = XcreamDownloadUtils.getHttpDataSourceFactory(context)
        val helper = DownloadHelper.forMediaItem(context, mediaItem, DefaultRenderersFactory(context), httpDataSourceFactory)
        helper.prepare(object : DownloadHelper.Callback {
            override fun onPrepared(helper: DownloadHelper) {
                // Extras become a JSON object's bytes stored as the request's data; a null extras
                // map stores none.
                val data = extras?.let { JSONObject(it).toString().toByteArray() }
                val request = helper.getDownloadRequest(name, data)
                // Walks every period's track groups and every format in them, and keeps the first
                // format with DRM init data. For unencrypted media such as a plain WAV this is
                // null, and the license step is skipped.
                val drmFormat = (0 until helper.periodCount)
                    .map { helper.getTrackGroups(it) }
                    .flatMap { groups -> (0 until groups.length).map { groups.get(it) } }
                    .flatMap { group -> (0 until group.length).map { group.getFormat(it) } }
                    .firstOrNull { it.drmInitData != null }
                // The request is already built, so the helper is no longer needed on either
                // branch.
                helper.release()
                if (drmFormat == null) {
                    send(request)
                    return
                }
                // The license is fetched off the main thread, since it blocks until the server answers.
                Thread {
                    // Uses its own HTTP factory with params as default headers, not the shared
                    // one, so license requests carry params only.
                    val licenseHelper = OfflineLicenseHelper.newWidevineInstance(
                        licenseUrl,
                        false,
                        DefaultHttpDataSource.Factory().setDefaultRequestProperties(params ?: emptyMap()),
                        DrmSessionEventListener.EventDispatcher()
                    )
                    try {
                        // downloadLicense blocks until the server answers and returns the key set
                        // id that the stored request keeps.
                        send(request.copyWithKeySetId(licenseHelper.downloadLicense(drmFormat)))
                    } catch (e: Exception) {
                        // The callbacks send on Flutter channels, which take messages on the main thread only.
                        Handler(Looper.getMainLooper()).post { fail(name, url, e) }
                    } finally {
                        // Runs whether the license arrived or not, so the helper's DRM session is
                        // released in both cases.
                        licenseHelper.release()
                    }
                }.start()
            }

            // Preparation failed, so no request is sent and only the callbacks hear of it.
            override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                helper.release()
                fail(name, url, e)
            }
        })
    }

    /** The stored request of the completed download of this uri, or null. */
    fun getDownloadRequest(uri: Uri): DownloadRequest? {
        // Only completed downloads are scanned. The use block closes the cursor, including on the
        // early return.
        XcreamDownloadUtils.getDownloadManager(context).downloadIndex.getDownloads(Download.STATE_COMPLETED).use { cursor ->
            while (cursor.moveToNext()) {
                // Uri equality compares the whole string form, so the uri must match exactly the
                // one that was downloaded.
                if (cursor.download.request.uri == uri) {
                    return cursor.download.request
                }
            }
        }
        return null
    }

    /** Ends the session: each listener hears onSessionReleased. */
    fun release() {
        // Only notifies listeners. Downloads, the registered callbacks and the controller itself
        // stay as they are.
        listeners.forEach { it.onSessionReleased() }
    }

    private fun send(request: DownloadRequest) {
        // The final false starts the service without asking for a foreground start.
        DownloadService.sendAddDownload(context, XcreamDownloadService::class.java, request, false)
    }

    private fun fail(name: String, url: String, e: Exception) {
        callbacks.forEach { it.onError(name, url, e.message ?: e.toString()) }
    }
}
