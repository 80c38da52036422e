// Stand-in for the Flutter embedding (the host that loads this plug-in): not served by any registry.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A stream of events to the Dart side. The Dart side sends ["listen", arguments] or
 * ["cancel", arguments]; each event goes out on the same channel as [event], each error as
 * [code, message, details], and the end of the stream as a null message.
 */
public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final MessageCodec<Object> codec = StandardMessageCodec.INSTANCE;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    // Replies null even when onListen or onCancel throws, where the real channel replies with a
    // method-codec success or error envelope.
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      List<?> call = (List<?>) codec.decodeMessage(message);
      if ("listen".equals(call.get(0))) {
        handler.onListen(call.get(1), new Sink());
      } else if ("cancel".equals(call.get(0))) {
        handler.onCancel(call.get(1));
      }
      reply.reply(null);
    });
  }

  /** Starts and stops the stream when the Dart side listens and cancels. */
  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  /** Sends events to the Dart side. */
  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  /**
   * Keeps sending after endOfStream, unlike the real sink, which then drops events.
   */
  private final class Sink implements EventSink {
    @Override
    public void success(Object event) {
      messenger.send(name, codec.encodeMessage(Collections.singletonList(event)));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      messenger.send(name, codec.encodeMessage(Arrays.asList(errorCode, errorMessage, errorDetails)));
    }

    @Override
    public void endOfStream() {
      messenger.send(name, null);
    }
  }
}
