/*
 * Checks the message layer without an engine. Custom types must survive their codecs' round trips.
 * Fields read from lists must widen integers and refuse missing required values. EventSinkQueue
 * must hold events in order until a sink is set and must stop after the end of the stream. The
 * fake sink records each call as a plain value in received, so a single list shows both the order
 * and the kind of each call.
 */
package app.bridge

import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MessagesTest {
    private val received = mutableListOf<Any?>()
    /**
     * Records success as the value, error as a code and message pair, and the end of the stream as
     * the string "end".
     */
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) { received.add(event) }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { received.add(listOf(errorCode, errorMessage)) }
        override fun endOfStream() { received.add("end") }
    }

    @Test
    fun codecsCarryTheirCustomTypes() {
        val info = Messages.LicenseInfo.fromList(arrayListOf("name", "url", mapOf("a" to "b"), "license", null))
        val data = Messages.DataCodec.INSTANCE
        // The object is wrapped in a one-item list to be encoded, as a call argument is, and
        // unwrapped again after decoding.
        assertEquals(info.toList(), ((data.decodeMessage(data.encodeMessage(arrayListOf(info))) as List<*>)[0] as Messages.LicenseInfo).toList())
        val request = Messages.WebViewRequest.fromList(arrayListOf(3L, "u", "m", "b", "r", mapOf("h" to "v"), "e"))
        val extended = Messages.ExtendedCodec.INSTANCE
        assertEquals(request.toList(), ((extended.decodeMessage(extended.encodeMessage(arrayListOf(request))) as List<*>)[0] as Messages.WebViewRequest).toList())
    }

    @Test
    fun integerIdsAreReadAsLongAndNullRequiredFieldsRefused() {
        // Ints 7 and 30 come back as the Longs 7 and 30.
        assertEquals(listOf(7L, 30L), Messages.Position.fromList(arrayListOf(7, 30)).toList())
        // A null second field, which is required, makes fromList throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { Messages.Volume.fromList(arrayListOf(1L, null)) }
        assertThrows(IllegalStateException::class.java) { Messages.DownloadItem.fromList(arrayListOf("n", "u", null, 1.0)) }
    }

    @Test
    fun eventSinkQueueKeepsOrderUntilASinkAndQueuesWhileNull() {
        val queue = EventSinkQueue()
        queue.success(1)
        queue.error("code", "message", null)
        queue.setSink(sink)
        // A null sink sends nothing, so the 2 sent after it must wait in the queue.
        queue.setSink(null)
        queue.success(2)
        assertEquals(listOf(1, listOf("code", "message")), received)
        queue.setSink(sink)
        assertEquals(listOf(1, listOf("code", "message"), 2), received)
    }

    @Test
    fun eventSinkQueueDropsEventsAfterTheEndOfStream() {
        val queue = EventSinkQueue()
        // After the end, the 3 is dropped; only the end reaches the sink once one is set.
        queue.endOfStream()
        queue.success(3)
        queue.setSink(sink)
        assertEquals(listOf("end"), received)
    }
}
