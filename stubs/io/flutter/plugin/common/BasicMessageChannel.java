// Stand-in for the Flutter embedding (the host that loads this plug-in): not served by any registry.
package io.flutter.plugin.common;

import android.util.Log;

/** A named channel whose messages and replies a codec encodes. */
public final class BasicMessageChannel<T> {
  private final BinaryMessenger messenger;
  private final String name;
  private final MessageCodec<T> codec;

  /**
   * Has no send methods, unlike the real channel, so a plug-in here can only answer messages from
   * the Dart side.
   */
  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  /** A null handler removes the channel's handler. A message that fails to decode gets a null reply. */
  public void setMessageHandler(MessageHandler<T> handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, callback) -> {
      try {
        handler.onMessage(codec.decodeMessage(message), reply -> callback.reply(codec.encodeMessage(reply)));
      } catch (RuntimeException e) {
        Log.e("BasicMessageChannel#" + name, "Failed to handle message", e);
        callback.reply(null);
      }
    });
  }

  /** Handles the decoded messages of the channel. */
  public interface MessageHandler<T> {
    void onMessage(T message, Reply<T> reply);
  }

  /** Takes the reply to one message. */
  public interface Reply<T> {
    void reply(T reply);
  }
}
