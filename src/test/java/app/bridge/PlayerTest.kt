/*
 * Checks the video views through the host: creation, loading, events, the control calls and
 * disposal. Robolectric has no real decoders, so a fake AVC decoder sized for the 64x48 test clips
 * is registered before each test and cleared after it. Clips are served from test resources or
 * built as WAV files, and the tests wait on the main looper for the events that each view sends on
 * its own stream.
 */
package app.bridge

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.ui.StyledPlayerView
import io.flutter.plugin.common.StandardMessageCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val host = TestHost()

    @Before
    fun addVideoDecoder() {
        // MediaCodecUtil caches decoder lookups, so the cache is cleared before the codec list
        // changes.
        MediaCodecUtil.clearDecoderInfoCache()
        // A baseline-profile AVC decoder of 64 by 48 with a flexible YUV colour format, matching
        // the clips.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48))
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                        profile = CodecProfileLevel.AVCProfileBaseline
                        level = CodecProfileLevel.AVCLevel1
                    }))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
            ).build()
        )
        // Input and output buffers are 64 KiB each, and the decoder copies input straight to
        // output.
        ShadowMediaCodec.addDecoder("test.avc.decoder", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
    }

    @After
    fun close() {
        host.close()
        // Cleared again so that a cached lookup of the fake decoder cannot leak into later tests.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /**
     * The player comes from the view's inflated layout; each !! makes a missing view or player
     * fail at once.
     */
    private fun player(view: VideoPlayerView) = view.view!!.findViewById<StyledPlayerView>(R.id.player_view)!!.player!!

    private fun loadClip(viewId: Long, name: String): VideoPlayerView {
        val view = host.createView(viewId.toInt())
        // The clip is read from the test resources and served under its own name.
        host.load(viewId, host.serve("/$name", javaClass.getResourceAsStream("/media/$name")!!.readBytes()))
        host.await("initialized") { host.events("initialized").isNotEmpty() }
        return view
    }

    @Test
    fun createdViewInflatesTheLayoutAndHoldsAPlayer() {
        val view = host.createView(2)
        // A created view has a player that stays idle until something is loaded.
        assertEquals(Player.STATE_IDLE, player(view).playbackState)
        // Creating the same id again returns the existing view.
        assertSame(view, host.createView(2))
    }

    @Test
    fun loadRequestSendsInitializedWithDurationAndSize() {
        loadClip(3, "clip.mp4")
        val event = host.events("initialized").single()
        // The clip is expected to report 1000 ms and 64 by 48, and no rotation correction.
        assertEquals(1000L, event["duration"])
        assertEquals(64, event["width"])
        assertEquals(48, event["height"])
        assertFalse(event.containsKey("rotationCorrection"))
    }

    @Test
    fun initializedSwapsTheSizeFor90DegreesAndCorrects180() {
        loadClip(31, "clip90.mp4")
        // The 90-degree clip reports width and height swapped, 48 by 64, and no correction.
        assertEquals(listOf(48, 64, null), host.events("initialized").single().let { listOf(it["width"], it["height"], it["rotationCorrection"]) })
        // Cleared so that single() sees only the second clip's initialized event.
        host.videoEvents.clear()
        loadClip(32, "clip180.mp4")
        // The 180-degree clip keeps 64 by 48 and reports a correction of 180.
        assertEquals(listOf(64, 48, 180), host.events("initialized").single().let { listOf(it["width"], it["height"], it["rotationCorrection"]) })
    }

    @Test
    fun eachViewSendsItsEventsOnItsOwnStream() {
        host.createView(7)
        val first = mutableListOf<Any?>()
        // A second receiver on view 7's stream; the loaded view's initialized event must reach
        // this list.
        host.engine.listen(TestHost.VIDEO_EVENTS + 7) { first.add(StandardMessageCodec.INSTANCE.decodeMessage(it)) }
        host.createView(8)
        host.load(7, host.serve("/seven.wav", TestHost.wav(1000)))
        host.await("view 7 initialized") { host.events("initialized", first).isNotEmpty() }
        // videoEvents must hold no initialized event.
        assertTrue(host.events("initialized").isEmpty())
    }

    @Test
    fun playThenPauseStopsPlaybackAndKeepsTheView() {
        val view = host.createView(4)
        host.load(4, host.serve("/long.wav", TestHost.wav(5000)))
        host.await("ready") { host.events("initialized").isNotEmpty() }
        host.call("FlutterApi", "play", host.viewRequest(4))
        host.await("playing") { player(view).isPlaying }
        host.call("FlutterApi", "pause", host.viewRequest(4))
        assertFalse(player(view).isPlaying)
        assertFalse(player(view).playWhenReady)
        // After pausing, playWhenReady is false and the view stays registered under id 4.
        assertSame(view, host.createView(4))
    }

    @Test
    fun disposeReleasesAndForgetsTheView() {
        val view = host.createView(5)
        // The seek before dispose makes the position non-zero, so the reset to zero after dispose
        // is visible.
        view.seekTo(300)
        host.call("FlutterApi", "dispose", host.viewRequest(5))
        assertEquals(0L, view.getPosition())
        assertNotSame(view, host.createView(5))
    }

    @Test
    fun seekToMovesThePositionThatGetPositionRepliesWithABufferingUpdate() {
        loadClip(6, "clip.mp4")
        host.call("FlutterApi", "seekTo", Messages.Position.fromList(arrayListOf(6L, 400L)))
        val reply = host.call("FlutterApi", "getPosition", host.viewRequest(6)).single() as Messages.Position
        // The reply carries the view id back with the position.
        assertEquals(listOf(6L, 400L), listOf(reply.viewId, reply.position))
        val values = host.events("bufferingUpdate").last()["values"] as List<*>
        // The last buffering update holds a single range whose first number is 0.
        assertEquals(0L, (values.single() as List<*>)[0])
    }

    @Test
    fun volumeSpeedAndLoopingReachThePlayer() {
        val view = host.createView(7)
        // A volume of 1.5 is above the player's range; the test expects 1.0.
        host.call("FlutterApi", "setVolume", Messages.Volume.fromList(arrayListOf(7L, 1.5)))
        host.call("FlutterApi", "setPlaybackSpeed", Messages.PlaybackSpeed.fromList(arrayListOf(7L, 2.0)))
        host.call("FlutterApi", "setLooping", Messages.Looping.fromList(arrayListOf(7L, true)))
        assertEquals(1.0f, player(view).volume)
        assertEquals(2.0f, player(view).playbackParameters.speed)
        // Looping is expected to become REPEAT_MODE_ALL.
        assertEquals(Player.REPEAT_MODE_ALL, player(view).repeatMode)
    }

    @Test
    fun playingToTheEndSendsCompleted() {
        host.createView(8)
        // 300 ms of audio is 4,800 data bytes, short enough to reach the end quickly.
        host.load(8, host.serve("/short.wav", TestHost.wav(300)))
        host.call("FlutterApi", "play", host.viewRequest(8))
        host.await("completed") { host.events("completed").isNotEmpty() }
    }

    @Test
    fun failingUrlSendsVideoError() {
        host.createView(9)
        host.load(9, host.url("/missing.wav"))
        // Errors arrive as a three-item list of code, message and details rather than as an event
        // map.
        host.await("error") { host.videoEvents.any { it is List<*> && it.size == 3 } }
        val error = host.videoEvents.single { it is List<*> && it.size == 3 } as List<*>
        assertEquals("VideoError", error[0])
        assertTrue((error[1] as String).startsWith("Video player had error"))
    }
}
