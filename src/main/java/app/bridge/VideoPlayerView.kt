/*
 * Hosts an ExoPlayer inside a Flutter platform view and reports its playback state to Dart over an
 * event channel unique to each view. The constructor inflates the layout and builds the player
 * with a media source factory that shares one data source factory and handles Widevine DRM. It
 * then wires the listeners. setDataSource builds a MediaItem, overlays any stored download request
 * for that uri, and prepares the player. Player callbacks become maps keyed by "event" and are
 * sent through EventSinkQueue. The initialized flag is shared by the listener and the public
 * setters, and it gates the initialized event. After dispose, player is null, so only the
 * null-checked controls remain usable.
 */
package app.bridge

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.google.android.exoplayer2.ui.StyledPlayerView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.platform.PlatformView
import java.util.Collections
import java.util.HashMap
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.common.collect.ImmutableMap

/**
 * There is one instance per Flutter platform view, and viewId keeps each instance's event channel
 * name distinct.
 */
internal class VideoPlayerView(private val context: Context,
                               private val messenger: BinaryMessenger,
                               private val viewId: Int,
                               private val params: Map<String, Any>) : PlatformView {

    /**
     * Becomes true the first time the player reaches STATE_READY. sendInitialized reports only
     * while it is true, and setInitialized(false) lets a later READY send the event again.
     */
    private var initialized: Boolean = false

    private var view: View? = null
    private var playerView: StyledPlayerView? = null

    private var dataSourceFactory: DataSource.Factory? = null
    private var player: ExoPlayer? = null

    private var eventChannel: EventChannel? = null
    /**
     * Created before any Dart listener exists and kept for the view's lifetime, while onListen and
     * onCancel only swap the sink it wraps.
     */
    private var eventSink: EventSinkQueue? = null

    init {
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.video_player_view, null)
        }
        playerView = view!!.findViewById(R.id.player_view)

        // This must be assigned before createMediaSourceFactory runs on the next statement,
        // because that factory dereferences dataSourceFactory with !!.
        dataSourceFactory = XcreamDownloadUtils.getDataSourceFactory(context)
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(createMediaSourceFactory())
            .build()

        // EventLogger logs analytics events, while PlayerEventLogger logs only playback state
        // names under the tag "VideoPlayer".
        player!!.addAnalyticsListener(EventLogger())
        player!!.addListener(PlayerEventLogger())

        playerView!!.setPlayer(player)
        // Preparing the player will therefore load media without starting playback until play() is
        // called.
        player!!.setPlayWhenReady(false)

        eventChannel = EventChannel(messenger, "net.xcream/xcream_video_player/videoEvents$viewId")
        eventSink = EventSinkQueue()

        // This runs last because both the stream handler and the player listener dereference
        // eventChannel, eventSink and player.
        registerListeners()
    }

    /**
     * The item is first built from the given uri with Widevine DRM settings. Then the stored
     * download request matching that uri, if any, is layered on top of it.
     */
    private fun buildMediaItem(
        uri: Uri,
        keyRequestHeaders: Map<String, String>?,
        downloadSession: DownloadSessionController,
        licenseUrl: String?
    ): MediaItem {
        val mediaItem = createMediaItem(uri, keyRequestHeaders, licenseUrl)
        // The item's uri is the key for the stored download request; !! throws if the item has no
        // localConfiguration.
        val mediaId = mediaItem.localConfiguration!!.uri
        return applyMediaMetadata(mediaItem, downloadSession.getDownloadRequest(mediaId))
    }

    private fun createMediaItem(
        uri: Uri,
        keyRequestHeaders: Map<String, String>?,
        licenseUrl: String?
    ): MediaItem {
        val mediaItemBuilder = MediaItem.Builder().setUri(uri)
        return populateDrmProperties(mediaItemBuilder, keyRequestHeaders, licenseUrl).build()
    }


    /**
     * License requests go through the HTTP data source factory from XcreamDownloadUtils, while
     * media bytes use the shared dataSourceFactory.
     */
    private fun createMediaSourceFactory(): MediaSource.Factory {
        val sessionManagerProvider = DefaultDrmSessionManagerProvider()
        sessionManagerProvider.setDrmHttpDataSourceFactory(XcreamDownloadUtils.getHttpDataSourceFactory(context))
        return DefaultMediaSourceFactory(context)
            .setDataSourceFactory(dataSourceFactory!!)
            .setDrmSessionManagerProvider(sessionManagerProvider)
    }

    /**
     * When there is no download request, the item is returned unchanged. Otherwise the request's
     * id, uri, cache key, MIME type and stream keys replace the item's own values.
     */
    private fun applyMediaMetadata(mediaItem: MediaItem, metadata: DownloadRequest?): MediaItem {
        val metadata = metadata ?: return mediaItem
        val mediaItemBuilder = mediaItem.buildUpon()
        mediaItemBuilder
            .setMediaId(metadata.id)
            .setUri(metadata.uri)
            .setCustomCacheKey(metadata.customCacheKey)
            .setMimeType(metadata.mimeType)
            .setStreamKeys(metadata.streamKeys)
        // The DRM settings from the original item are kept, and the stored keySetId is added so
        // the saved license keys can be reused.
        val drmConfiguration = mediaItem.localConfiguration?.drmConfiguration
        if (drmConfiguration != null) {
            mediaItemBuilder.setDrmConfiguration(drmConfiguration.buildUpon().setKeySetId(metadata.keySetId).build())
        }
        return mediaItemBuilder.build()
    }

    /**
     * A Widevine configuration is attached even when licenseUrl is null, and null headers become
     * an empty map.
     */
    private fun populateDrmProperties(
        builder: MediaItem.Builder,
        keyRequestProperties: Map<String, String>?,
        licenseUrl: String?
    ): MediaItem.Builder {
        builder.setDrmConfiguration(
            MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(licenseUrl)
                .setLicenseRequestHeaders(keyRequestProperties ?: ImmutableMap.of())
                .build()
        )
        return builder
    }

    private fun registerListeners() {
        // Dart subscribing or cancelling only attaches or detaches the queue's sink, and player
        // events keep flowing into the queue either way.
        eventChannel!!.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                eventSink!!.setSink(sink)
            }

            override fun onCancel(arguments: Any?) {
                eventSink!!.setSink(null)
            }
        })

        player!!.addListener(object : Player.Listener {
            // This holds the last buffering state reported, so bufferingStart and bufferingEnd go
            // out only on changes. For example, two STATE_BUFFERING callbacks in a row send one
            // bufferingStart but two bufferingUpdate events.
            private var buffering = false

            fun updateBuffering(doBuffer: Boolean) {
                if (buffering != doBuffer) {
                    buffering = doBuffer
                    val event: MutableMap<String, Any> = HashMap()
                    event["event"] = if (buffering) "bufferingStart" else "bufferingEnd"
                    eventSink!!.success(event)
                }
            }

            // Buffering is closed first, so Dart receives bufferingEnd before the "VideoError"
            // error.
            override fun onPlayerError(error: PlaybackException) {
                updateBuffering(false)
                if (eventSink != null) {
                    eventSink!!.error("VideoError", "Video player had error $error", null)
                }
            }

            // On READY the initialized event is sent before the bufferingEnd from the check below.
            // STATE_IDLE has no branch and only ends buffering.
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // buffering
                    Player.STATE_BUFFERING -> {
                        updateBuffering(true)
                        sendBufferingUpdate()
                    }
                    // ready
                    Player.STATE_READY -> {
                        if (!initialized) {
                            initialized = true
                            sendInitialized()
                        }
                    }
                    // ended
                    Player.STATE_ENDED -> {
                        val event: MutableMap<String, Any> = HashMap()
                        event["event"] = "completed"
                        eventSink!!.success(event)
                    }
                }
                if (state != Player.STATE_BUFFERING) {
                    updateBuffering(false)
                }
            }
        })

    }

    /**
     * prepare() starts loading, but playback waits for play() because playWhenReady was set to
     * false in the constructor.
     */
    fun setDataSource(dataType: String?, name: String?, dataUrl: String?, formatHint: String?, headers: Map<String, String>?, licensePath: String?) {
        val mediaItem = buildMediaItem(
            uri = Uri.parse(dataUrl),
            keyRequestHeaders = headers,
            downloadSession = XcreamDownloadUtils.getDownloadSession(context),
            licenseUrl = licensePath
        )
        player!!.setMediaItem(mediaItem)

        player!!.prepare()
    }

    override fun getView(): View? {
        return view
    }

    /**
     * The player is set to null after release, so getPosition, seekTo and the setters become
     * no-ops. pause, play and the event senders require that this has not run.
     */
    override fun dispose() {
        if (player != null) {
            if (player!!.isPlaying()) {
                player!!.stop()
            }
            player!!.release()
            player = null
        }
    }

    /**
     * Clearing playWhenReady together with pause() keeps the player from resuming on its own after
     * buffering.
     */
    fun pause() {
        player!!.setPlayWhenReady(false)
        player!!.pause()
    }

    fun play() {
        player!!.setPlayWhenReady(true)
        player!!.play()
    }

    /**
     * Returns 0 once the player has been released. Otherwise it returns the current position in
     * milliseconds.
     */
    fun getPosition(): Long {
        var position: Long = 0
        if (player != null) {
            position = player!!.getCurrentPosition()
        }
        return position
    }

    fun seekTo(location: Long) {
        if (player != null) {
          player!!.seekTo(location)
        }
    }

    fun setVolume(value: Double) {
        // The value is clamped to the 0 to 1 range first, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        val bracketedValue: Double = Math.max(0.0, Math.min(1.0, value))
        val volume = bracketedValue.toFloat()
        if (player != null) {
           player!!.setVolume(volume)
        }
    }

    fun setSpeed(value: Double) {
        // The speed is not clamped, and the single-argument constructor leaves pitch at its
        // default.
        val parameters: PlaybackParameters = PlaybackParameters(value.toFloat())
        if (player != null) {
            player!!.setPlaybackParameters(parameters)
        }
    }

    fun isInitialized(): Boolean {
        return initialized;
    }

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    fun setLooping(value: Boolean) {
        if(player != null) {
            // REPEAT_MODE_ALL repeats the whole playlist, which here is the single item set by
            // setDataSource.
            player!!.setRepeatMode(if (value) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF)
        }
    }

    /**
     * Builds the "initialized" event with the duration in milliseconds. If the duration is
     * unknown, it carries C.TIME_UNSET.
     */
    fun sendInitialized() {
        if (initialized) {
            val event: MutableMap<String, Any> = HashMap()
            event["event"] = "initialized"
            // Width, height and rotation keys are added only when getVideoFormat() returns a format; otherwise
            // the event carries just the duration.
            event["duration"] = player!!.getDuration()

            if (player!!.getVideoFormat() != null) {
                val format: Format = player!!.getVideoFormat()!!
                var width = format.width
                var height = format.height
                val rotationDegrees = format.rotationDegrees

                // For a quarter or three-quarter turn, width and height are swapped. For example,
                // a 1920x1080 format with rotation 90 is reported as width 1080 and height 1920.
                val swappedDimensions = rotationDegrees == 90 || rotationDegrees == 270
                if (swappedDimensions) {
                    width = player!!.getVideoFormat()!!.height
                    height = player!!.getVideoFormat()!!.width
                }
                event["width"] = width
                event["height"] = height

                // Only a 180-degree rotation is sent as rotationCorrection, because 90 and 270 are
                // already handled by the swap above.
                if (rotationDegrees == 180) {
                    event["rotationCorrection"] = rotationDegrees
                }
            }
            eventSink!!.success(event)
        }
    }

    fun sendBufferingUpdate() {
        val event: MutableMap<String, Any> = HashMap()
        event["event"] = "bufferingUpdate"
        // The buffered region is reported as one range from zero to the buffered position, for
        // example [[0, 12000]] after 12 seconds of media have loaded.
        val range = Collections.singletonList(listOf(0L, player!!.getBufferedPosition()))
        event["values"] = range
        eventSink!!.success(event)
    }

    /**
     * Logs each playback state by name and maps any unrecognized value to "Unknown".
     */
    private class PlayerEventLogger : Player.Listener {

        override fun onPlaybackStateChanged(state: Int) {
            val stateString: String
            when (state) {
                Player.STATE_IDLE -> stateString = "STATE_IDLE"
                Player.STATE_BUFFERING -> stateString = "STATE_BUFFERING"
                Player.STATE_READY -> stateString = "STATE_READY"
                Player.STATE_ENDED -> stateString = "STATE_ENDED"
                else -> stateString = "Unknown"
            }
            Log.d("VideoPlayer", stateString)
        }
    }
}
