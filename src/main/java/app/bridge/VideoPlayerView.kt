package app.bridge

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.google.android.exoplayer2.ui.StyledPlayerView
import e7.g_2
import h6.c_2
import h6.d_2
import io.flutter.plugin.platform.k_2
import java.util.Collections
import java.util.HashMap
import o0.h3_2
import o0.k3_2
import o0.l3_2
import o0.r1_2
import o0.v_2
import o0.z1_2
import t1.w_2
import v1.d0_2
import v1.q_2
import v2.o_2
import x2.p_2

internal class VideoPlayerView(private val context: Context,
                               private val messenger: c_2,
                               private val viewId: Int,
                               private val params: Map<String, Any>) : k_2 {

    private var initialized: Boolean = false

    private var view: View? = null
    private var playerView: StyledPlayerView? = null

    private var drmSessionManagerProvider: o_2.a_2? = null
    private var player: v_2? = null

    private var eventChannel: d_2? = null
    private var eventSink: QueuingEventSink? = null

    companion object {}

    init {
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.video_player_view, null)
        }
        playerView = view!!.findViewById(R.id.player_view)

        // This must be set before the player is built, because createMediaSourceFactory
        // dereferences it with !!.
        drmSessionManagerProvider = DownloadUtils.getDrmSessionManagerProvider(context)
        player = v_2.b_2(context)
            .l(createMediaSourceFactory())
            .f()

        player!!.a(p_2())
        player!!.H(PlayerEventLogger())

        playerView!!.setPlayer(player)
        player!!.F(false)

        eventChannel = d_2(messenger, "net.xcream/xcream_video_player/videoEvents")
        eventSink = QueuingEventSink()

        registerListeners()
    }

    private fun buildMediaItem(
        uri: Uri,
        keyRequestHeaders: Map<String, String>?,
        downloadSession: DownloadSession,
        licenseUrl: String?
    ): z1_2 {
        val mediaItem = createMediaItem(uri, keyRequestHeaders, licenseUrl)
        // The item's id is the key for the stored download request; !! throws if the item has no
        // n.
        val mediaId = mediaItem.n!!.m
        return applyMediaMetadata(mediaItem, downloadSession.getDownloadRequest(mediaId))
    }

    private fun createMediaItem(
        uri: Uri,
        keyRequestHeaders: Map<String, String>?,
        licenseUrl: String?
    ): z1_2 {
        val mediaItemBuilder = z1_2.c_2().j(uri)
        return populateDrmProperties(mediaItemBuilder, keyRequestHeaders, licenseUrl).a()
    }


    private fun createMediaSourceFactory(): d0_2.a_2 {
        val sessionManagerProvider = v0.l_2()
        sessionManagerProvider.c(DownloadUtils.getHttpDataSourceFactory(context))
        return q_2(context)
            .o(drmSessionManagerProvider!!)
            .a(sessionManagerProvider)
    }

    private fun applyMediaMetadata(mediaItem: z1_2, metadata: w_2?): z1_2 {
        // Without a stored download request the item is returned unchanged.
        val metadata = metadata ?: return mediaItem
        val mediaItemBuilder = mediaItem.b()
        mediaItemBuilder
            .e(metadata.m)
            .j(metadata.n)
            .b(metadata.r)
            .f(metadata.o)
            .g(metadata.p)
        // An existing DRM configuration is rebuilt with the stored value rather than replaced; an
        // item without one gets none added.
        val drmConfiguration = mediaItem.n?.o
        if (drmConfiguration != null) {
            mediaItemBuilder.c(drmConfiguration.c().l(metadata.q).i())
        }
        return mediaItemBuilder.a()
    }

    private fun populateDrmProperties(
        builder: z1_2.c_2,
        keyRequestProperties: Map<String, String>?,
        licenseUrl: String?
    ): z1_2.c_2 {
        builder.c(
            z1_2.f_2.a_2(o0.l_2.d)
                .o(licenseUrl)
                .m(keyRequestProperties ?: y3.y_2.j())
                .i()
        )
        return builder
    }

    private fun registerListeners() {
        eventChannel!!.d(object : d_2.d_3 {
            override fun a(o: Any?, sink: d_2.b_2) {
                eventSink!!.setSink(sink)
            }

            override fun b(o: Any?) {
                eventSink!!.setSink(null)
            }
        })

        player!!.H(object : l3_2.d_2 {
            private var buffering = false

            fun updateBuffering(doBuffer: Boolean) {
                // Only a change of state is enqueued, so two buffering states in a row give one
                // bufferingStart, and the repeated false calls below give nothing.
                if (buffering != doBuffer) {
                    buffering = doBuffer
                    val event: MutableMap<String, Any> = HashMap()
                    event["event"] = if (buffering) "bufferingStart" else "bufferingEnd"
                    eventSink!!.enqueue(event)
                }
            }

            override fun j0(error: h3_2) {
                // Buffering is cleared before the error goes out, so an open bufferingStart still
                // gets its bufferingEnd.
                updateBuffering(false)
                if (eventSink != null) {
                    eventSink!!.error("VideoError", "Video player had error $error", null)
                }
            }

            override fun M(state: Int) {
                when (state) {
                    // buffering
                    2 -> {
                        updateBuffering(true)
                        sendBufferingUpdate()
                    }
                    // ready
                    3 -> {
                        // The flag makes "initialized" go out once, on the first ready state;
                        // later ready states after seeks or rebuffering send nothing unless
                        // setInitialized(false) clears it.
                        if (!initialized) {
                            initialized = true
                            sendInitialized()
                        }
                    }
                    // ended
                    4 -> {
                        val event: MutableMap<String, Any> = HashMap()
                        event["event"] = "completed"
                        eventSink!!.enqueue(event)
                    }
                }
                // Every state except buffering ends buffering, so ready, ended and idle each close
                // an open bufferingStart.
                if (state != 2) {
                    updateBuffering(false)
                }
            }
        })

    }

    fun setDataSource(dataType: String?, name: String?, dataUrl: String?, formatHint: String?, headers: Map<String, String>?, licensePath: String?) {
        val mediaItems = buildMediaItem(
            uri = Uri.parse(dataUrl),
            keyRequestHeaders = headers,
            downloadSession = DownloadUtils.getDownloadSession(context),
            licenseUrl = licensePath
        )
        player!!.C(mediaItems)

        player!!.g()
    }

    override fun getView(): View? {
        return view
    }

    /**
     * After release the player is null, so the getters and setters that check for null become
     * no-ops.
     */
    override fun g() {
        if (player != null) {
            if (player!!.O()) {
                player!!.c()
            }
            player!!.release()
            player = null
        }
    }

    fun pause() {
        player!!.F(false)
        player!!.b()
    }

    fun play() {
        player!!.F(true)
        player!!.i()
    }

    /**
     * Returns 0 once the player has been released.
     */
    fun getPosition(): Long {
        var position: Long = 0
        if (player != null) {
            position = player!!.i0()
        }
        return position
    }

    fun seekTo(location: Long) {
        if (player != null) {
          player!!.B(location)
        }
    }

    fun setVolume(value: Double) {
        val bracketedValue: Double = g_2.b(0.0, g_2.e(1.0, value))
        val volume = bracketedValue.toFloat()
        if (player != null) {
           player!!.h(volume)
        }
    }

    fun setSpeed(value: Double) {
        val parameters: k3_2 = k3_2(value.toFloat())
        if (player != null) {
            player!!.e(parameters)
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
            // 2 repeats all, 0 turns repeating off
            player!!.T(if (value) 2 else 0)
        }
    }

    fun sendInitialized() {
        if (initialized) {
            val event: MutableMap<String, Any> = HashMap()
            event["event"] = "initialized"
            // Width, height and rotation keys are added only when d() returns a format; otherwise
            // the event carries just the duration.
            event["duration"] = player!!.getDuration()

            if (player!!.d() != null) {
                val format: r1_2 = player!!.d()!!
                var width = format.C
                var height = format.D
                val rotationDegrees = format.F

                // For 90 or 270 degree rotation the stored width and height are swapped, so the
                // reported size matches the displayed orientation; 1920x1080 rotated 90 is sent as
                // 1080x1920.
                val swappedDimensions = rotationDegrees == 90 || rotationDegrees == 270
                if (swappedDimensions) {
                    width = player!!.d()!!.D
                    height = player!!.d()!!.C
                }
                event["width"] = width
                event["height"] = height

                // Only a 180 degree rotation is passed on as rotationCorrection; 90 and 270 are
                // already handled by the swap, and 0 adds no key.
                if (rotationDegrees == 180) {
                    event["rotationCorrection"] = rotationDegrees
                }
            }
            eventSink!!.enqueue(event)
        }
    }

    fun sendBufferingUpdate() {
        val event: MutableMap<String, Any> = HashMap()
        event["event"] = "bufferingUpdate"
        // The buffered range is sent as a list holding one pair that always starts at 0.
        val range = Collections.singletonList(listOf(0L, player!!.J()))
        event["values"] = range
        eventSink!!.enqueue(event)
    }

    private class PlayerEventLogger : l3_2.d_2 {

        /**
         * Maps the state ints to names for the debug log; any other value logs "Unknown".
         */
        override fun M(state: Int) {
            val stateString: String
            when (state) {
                1 -> stateString = "STATE_IDLE"
                2 -> stateString = "STATE_BUFFERING"
                3 -> stateString = "STATE_READY"
                4 -> stateString = "STATE_ENDED"
                else -> stateString = "Unknown"
            }
            Log.d("VideoPlayer", stateString)
        }
    }
}
