package app.bridge

import io.flutter.plugin.common.EventChannel

/**
 * An alternative to [EventChannel.EventSink] that queues events before a sink becomes available.
 *
 *
 * Forwards all [EventChannel.EventSink] calls to a wrapped sink
 * once one becomes available via [setSink].
 */
class EventSinkQueue : EventChannel.EventSink {

    /**
     * While null, every event stays in the queue.
     */
    private var sink: EventChannel.EventSink? = null
    private var endOfStream = false
    private val queue: MutableList<Any> = ArrayList()
    override fun success(event: Any) {
        enqueue(event)
        flushEvents()
    }

    override fun error(code: String, message: String, details: Any?) {
        enqueue(ErrorEvent(code, message, details))
        flushEvents()
    }

    override fun endOfStream() {
        enqueue(EndOfStreamEvent())
        flushEvents()
        // The flag is set after flushing, so the end-of-stream marker itself is queued and later
        // events are dropped.
        endOfStream = true
    }

    // Attach the backend sink for this stream.
    fun setSink(endpoint: EventChannel.EventSink?) {
        // Passing null keeps later events queued until another sink is set.
        sink = endpoint
        flushEvents()
    }

    // Enqueue an event unless the stream has already ended.
    private fun enqueue(event: Any) {
        if (endOfStream) {
            return
        }
        queue.add(event)
    }

    // Flush previously queued events if possible; no-op otherwise.
    private fun flushEvents() {
        if (sink == null) {
            return
        }
        // Events are replayed in the order they were enqueued, e.g. two successes and then an
        // error.
        for (event in queue) {
            if (event is EndOfStreamEvent) {
                sink!!.endOfStream()
            } else if (event is ErrorEvent) {
                sink!!.error(event.code, event.message, event.details)
            } else {
                sink!!.success(event)
            }
        }
        // The queue is cleared only after every queued event has been delivered.
        queue.clear()
    }

    /// Represents a queued error used in a queue of deferred events.
    private class ErrorEvent(val code: String, val message: String, val details: Any?)

    /// Represents a queued 'end of stream' used in a queue of deferred events.
    private class EndOfStreamEvent
}
