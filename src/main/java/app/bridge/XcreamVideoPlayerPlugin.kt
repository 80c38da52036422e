/*
 * Bridges Flutter to native video playback and to a download manager, serving calls that arrive
 * through the Messages host interfaces and pushing download progress back over an event channel.
 * Views are created by the platform-view factory and held in a map shared by all instances, keyed
 * by view id; the per-view calls look them up there and mostly do nothing for unknown ids. The
 * download session only exists after setHeaders, so setConfig, getState and setItem do nothing or
 * return empty results until then. Download events go through an EventSinkQueue, so events raised
 * before Dart starts listening are held and delivered later.
 */
package app.bridge

import android.content.Context
import android.content.IntentFilter
import android.util.Log
import androidx.collection.LongSparseArray
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Requirements
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.view.TextureRegistry
import net.xcream.xcream_video_player.NetworkChangeReceiver
import net.xcream.xcream_video_player.XcreamDownloadService

/**
 * Flutter plugin that plays videos and manages their downloads.
 */
class XcreamVideoPlayerPlugin : FlutterPlugin, Messages.FlutterApi, Messages.Api, DownloadSessionController.Listener, DownloadSessionController.Callback {

    /**
     * Set in onAttachedToEngine and cleared in onDetachedFromEngine; it registers this plugin as
     * the handler for both Messages interfaces.
     */
    private var channelRegistrar: ChannelRegistrar? = null

    private lateinit var eventChannel: EventChannel
    /**
     * Buffers download events until a Dart listener attaches and again after it cancels, so events
     * are held rather than dropped.
     */
    private var eventQueue: EventSinkQueue? = null
    private var appContext: Context? = null
    /**
     * Stays null until setHeaders creates the session; the download-related calls check it first.
     */
    private var controller: DownloadSessionController? = null

    /**
     * Stored from setHeaders; the session is created from msg.headers directly.
     */
    private var headers: Map<String, String>? = null

    private var networkChangeReceiver: NetworkChangeReceiver? = null
    /**
     * Kept so that a later setHeaders or a detach can remove the exact listener that was added to
     * the download manager.
     */
    private var downloadListener: DownloadManager.Listener? = null

    /**
     * Disposes every view by index before clearing, because clear alone would leave the views'
     * resources unreleased.
     */
    private fun releaseViews() {
        val viewsSize = views.size()
        for (i in 0 until viewsSize) {
            val view = views.valueAt(i)
            view.dispose()
        }
        views.clear()
    }

    /**
     * Acts on the download manager for the whole app, so this pauses every download, not just one
     * item.
     */
    private fun pauseDownloads(){
        XcreamDownloadUtils.getDownloadManager(appContext!!).pauseDownloads()
    }

    private fun resumeDownloads(){
        XcreamDownloadUtils.getDownloadManager(appContext!!).resumeDownloads()
    }

    /**
     * Needs to run before any other method, since the others rely on appContext and the receiver
     * created here.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        appContext = flutterPluginBinding.applicationContext
        val flutterViewRegistry = flutterPluginBinding.platformViewRegistry
        val binaryMessenger = flutterPluginBinding.binaryMessenger
        flutterViewRegistry
            .registerViewFactory(
                "xcream_video_view",
                XcreamVideoViewFactory(binaryMessenger)
            )

        val injector = FlutterInjector.instance()
        // Both asset-key arguments take the same loader method reference, through its one-argument
        // and two-argument overloads.
        channelRegistrar =
            ChannelRegistrar(
                flutterPluginBinding.applicationContext,
                flutterPluginBinding.binaryMessenger,
                injector.flutterLoader()::getLookupKeyForAsset,
                injector.flutterLoader()::getLookupKeyForAsset,
                flutterPluginBinding.textureRegistry
            )
        channelRegistrar!!.register(this, flutterPluginBinding.binaryMessenger)

        eventQueue = EventSinkQueue()
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "net.xcream/xcream_video_player/downloadEvents")
        // Listening attaches the Dart sink so queued events flush at once; cancelling detaches it
        // so later events wait in the queue.
        eventChannel.setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                    eventQueue!!.setSink(sink)
                }
                override fun onCancel(arguments: Any?) {
                    eventQueue!!.setSink(null)
                }
            }
        )
        // Only created here; it starts receiving connectivity broadcasts once
        // updateNetworkListener(true) registers it.
        networkChangeReceiver = NetworkChangeReceiver { hasNetwork ->
            if (hasNetwork) {
                resumeDownloads()
            } else {
                pauseDownloads()
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        updateNetworkListener(enabled)
    }

    /**
     * Ids with no view are ignored.
     */
    override fun loadRequest(msg: Messages.WebViewRequest) {
        val view = views[msg.viewId] ?: return
        view.setDataSource(msg.url, msg.body, msg.method, msg.referer, msg.httpHeaders, msg.encoding)
    }

    /**
     * Disposes before removing, so the view releases its resources before it leaves the shared
     * map.
     */
    override fun dispose(msg: Messages.ViewRequest) {
        views[msg.viewId]?.dispose()
        views.remove(msg.viewId)
    }

    override fun seekTo(msg: Messages.Position) {
        views[msg.viewId]?.seekTo(msg.position)
    }

    override fun setPlaybackSpeed(msg: Messages.PlaybackSpeed) {
        views[msg.viewId]?.setSpeed(msg.speed)
    }

    override fun play(msg: Messages.ViewRequest) {
        views[msg.viewId]?.play()
    }

    override fun pause(msg: Messages.ViewRequest) {
        views[msg.viewId]?.pause()
    }

    /**
     * Does nothing until setHeaders has created the controller.
     */
    override fun setConfig(msg: Messages.LicenseInfo) {
        controller?.let {c ->
            c.addItem(msg.name, msg.url, msg.params, msg.licenseUrl, msg.extras)
        }
    }

    /**
     * Sends the same map shape as the listener's failed event, but with the error text passed in
     * by the session.
     */
    override fun onError(id: String, uri: String, error: String) {
        eventQueue!!.success(
            hashMapOf(
                "event" to XcreamDownloadUtils.stateToString(Download.STATE_FAILED),
                "name" to id,
                "url" to uri,
                "error" to error
            )
        )
    }

    /**
     * Reads every stored download from the index, keyed by request id, and returns an empty batch
     * when no session exists.
     */
    override fun getState(): Messages.DownloadBatch {
        return controller?.run {
            val downloadManager = XcreamDownloadUtils.getDownloadManager(appContext!!)
            val downloadIndex = downloadManager.downloadIndex
            val downloadCursor = downloadIndex.getDownloads()
            val downloads = HashMap<String, Messages.DownloadItem>()
            while (downloadCursor.moveToNext()) {
                val download = downloadCursor.download
                downloads[download.request.id] = Messages.DownloadItem().apply {
                    setUrl(download.request.uri.toString())
                    setName(download.request.id)
                    setState(XcreamDownloadUtils.stateToString(download.state))
                    // A completed download always reports full progress
                    if (download.state == Download.STATE_COMPLETED){
                        setProgress(1.0)
                    }else{
                        // Converts the 0 to 100 percent into a fraction, so 42.5 becomes 0.425;
                        // the event stream instead sends the raw percent.
                        setProgress(download.percentDownloaded / 100.0)
                    }
                }
            }
            // The cursor is closed after the loop, once every download has been copied into the
            // map.
            downloadCursor.close()
            return Messages.DownloadBatch.DownloadBatchBuilder().setItems(downloads).build()
        } ?: Messages.DownloadBatch()
    }

    /**
     * Asks the download service to remove the download whose id is msg.name, without starting it
     * in the foreground.
     */
    override fun setItem(msg: Messages.MediaSource) {
        if(controller == null)return
        DownloadService.sendRemoveDownload(
            appContext!!,
            XcreamDownloadService::class.java,
            msg.name,
            false
        )
    }

    /**
     * The view is looked up and dereferenced directly, so the id has to belong to a live view.
     */
    override fun getPosition(msg: Messages.ViewRequest): Messages.Position {
        val view = views[msg.viewId]
        val position = Messages.Position.PositionBuilder()
            .setPosition(view!!.getPosition())
            .setViewId(msg.viewId)
            .build()

        // Runs after the position is built, so the reply carries the position read before the
        // buffering update is sent.
        view.sendBufferingUpdate()
        return position
    }

    override fun setVolume(msg: Messages.Volume) {
        views[msg.viewId]?.setVolume(msg.volume)
    }

    /**
     * Each call builds a new session and download listener, so this is the call that turns the
     * download features on.
     */
    override fun setHeaders(msg: Messages.Headers) {
        headers = msg.headers

        XcreamDownloadUtils.initialize()
        controller = XcreamDownloadUtils.createSession(appContext!!, msg.headers)
        controller!!.addListener(this)
        controller!!.addCallback(this)
        startDownloadService(appContext!!)
        XcreamDownloadUtils.getDownloadManager(appContext!!).let {
            // Removes the listener from a previous setHeaders so that repeated calls do not
            // register duplicate listeners and send duplicate events.
            downloadListener?.let(it::removeListener)
            // Forwards download state changes to the event stream
            downloadListener = object : DownloadManager.Listener {
                override fun onDownloadChanged(
                    downloadManager: DownloadManager,
                    download: Download,
                    finalException: Exception?
                ) {
                    // Only the stopped and downloading states carry "progress", and only the failed state
                    // carries "error".
                    val eventDesc = XcreamDownloadUtils.stateToString(download.state)
                    val eventData = when (download.state) {
                        Download.STATE_QUEUED -> {
                            hashMapOf("event" to eventDesc, "name" to download.request.id, "url" to download.request.uri.toString())
                        }
                        Download.STATE_DOWNLOADING -> {
                            // Here the progress is percentDownloaded as a number from 0 to 100,
                            // not a fraction.
                            hashMapOf("event" to eventDesc, "name" to download.request.id, "url" to download.request.uri.toString(), "progress" to download.percentDownloaded)
                        }
                        Download.STATE_REMOVING -> {
                            hashMapOf("event" to eventDesc, "name" to download.request.id, "url" to download.request.uri.toString())
                        }
                        Download.STATE_COMPLETED -> {
                            hashMapOf("event" to eventDesc, "name" to download.request.id, "url" to download.request.uri.toString())
                        }
                        Download.STATE_FAILED -> {
                            hashMapOf("event" to eventDesc, "name" to download.request.id, "url" to download.request.uri.toString(), "error" to download.failureReason)
                        }
                        Download.STATE_STOPPED -> {
                            hashMapOf("event" to eventDesc, "name" to download.request.id, "url" to download.request.uri.toString(), "progress" to download.percentDownloaded)
                        }
                        else ->{
                            // Any other state is printed and returns early, so no event reaches
                            // Dart for it.
                            println(String.format("STATE: %d", download.state))
                            return
                        }
                    }
                    eventQueue!!.success(eventData)
                }
            }
            it.addListener(downloadListener!!)
        }
    }

    override fun setLooping(msg: Messages.Looping) {
        views[msg.viewId]?.setLooping(msg.looping)
    }

    /**
     * Unregisters the message handlers, then detaches from the session and the download manager,
     * unregisters the network receiver and disposes all views.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (channelRegistrar == null) {
            Log.wtf("XcreamVideoPlayerPlugin", "Detached from the engine before registering to it.")
        }
        channelRegistrar!!.unregister(binding.binaryMessenger)
        channelRegistrar = null
        controller?.removeCallback(this)
        controller?.removeListener(this)
        downloadListener?.let(XcreamDownloadUtils.getDownloadManager(appContext!!)::removeListener)
        try {
            // Unregistering throws IllegalArgumentException when the receiver was never
            // registered, for example when setEnabled(true) was never called.
            appContext!!.unregisterReceiver(networkChangeReceiver!!)
        } catch (e: IllegalArgumentException) {
            // Receiver was not registered, safe to ignore
        }
        releaseViews()
    }

    override fun onSessionReleased() {
    }

    /**
     * When enabled, downloads need an unmetered network and connectivity changes pause or resume
     * them; when disabled, any network will do and no broadcasts are received.
     */
    fun updateNetworkListener(enabled: Boolean){
        val downloadManager = XcreamDownloadUtils.getDownloadManager(appContext!!)
        if(enabled) {
            val intentFilter = IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
            appContext!!.registerReceiver(networkChangeReceiver!!, intentFilter)
            // The requirement applies to the whole download manager and replaces any requirement
            // set before.
            downloadManager.setRequirements(Requirements(Requirements.NETWORK_UNMETERED))
            if (!XcreamDownloadUtils.isConnected(appContext!!)) { // Pause immediately if no network
                // Returns early so the resume at the end does not undo this pause while offline.
                pauseDownloads()
                return
            }
        }else{
            // Stop listening for network changes
            try {
                appContext!!.unregisterReceiver(networkChangeReceiver!!)
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered, safe to ignore
            }
            // Going back to the plain network requirement lets downloads run over metered
            // connections too.
            downloadManager.setRequirements(Requirements(Requirements.NETWORK))
        }
        // Reached when disabling, and when enabling while connected, so both paths leave downloads
        // resumed.
        resumeDownloads()
    }

    private class ChannelRegistrar(
        private val applicationContext: Context,
        private val messenger: BinaryMessenger,
        private val keyForAsset: (String) -> String,
        private val keyForAssetAndPackageName: (String, String) -> String,
        private val textureRegistry: TextureRegistry
    ) {
        /**
         * Both interfaces are bound to the same plugin instance, which implements both.
         */
        fun register(api: XcreamVideoPlayerPlugin?, binaryMessenger: BinaryMessenger) {
            Messages.Api.setUp(binaryMessenger, api)
            Messages.FlutterApi.setUp(binaryMessenger, api)
        }

        /**
         * Passing null removes the handlers, so calls from Dart no longer reach this plugin.
         */
        fun unregister(binaryMessenger: BinaryMessenger) {
            Messages.Api.setUp(binaryMessenger, null)
            Messages.FlutterApi.setUp(binaryMessenger, null)
        }
    }

    internal class XcreamVideoViewFactory(private val messenger: BinaryMessenger) :
        PlatformViewFactory(StandardMessageCodec.INSTANCE) {
        /**
         * Returns the view already stored under this id if there is one, so creating the same id
         * twice reuses one player; the creation args are cast to a map.
         */
        override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
            val options = args as Map<String, Any>

            var videoPlayerView = views.get(viewId.toLong())

            if(videoPlayerView == null){
                videoPlayerView = VideoPlayerView(context!!, messenger, viewId, options)
                views.put(viewId.toLong(), videoPlayerView)
            }

            return videoPlayerView
        }
    }

    companion object {
        /**
         * Held in the companion object, so the factory and every plugin instance share one map of
         * live views.
         */
        private val views = LongSparseArray<VideoPlayerView>()
    }

    /**
     * On Android 8 and later, starting a service from the background throws IllegalStateException,
     * and the catch then starts it as a foreground service.
     */
    private fun startDownloadService(context: Context) {
        try {
            DownloadService.start(context, XcreamDownloadService::class.java)
        } catch (e: IllegalStateException) {
            DownloadService.startForeground(context, XcreamDownloadService::class.java)
        }
    }
}
