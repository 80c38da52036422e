// Stand-in for the Flutter embedding (the host that loads this plug-in): not served by any registry.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Carries encoded messages between the Dart side and the platform side, by channel name. */
public interface BinaryMessenger {
  /**
   * Has no overload with a reply callback, which the real interface offers.
   */
  void send(String channel, ByteBuffer message);

  void setMessageHandler(String channel, BinaryMessageHandler handler);

  /** Handles the messages that the Dart side sends on a channel. */
  interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply reply);
  }

  /** Takes the reply to one message. */
  interface BinaryReply {
    void reply(ByteBuffer reply);
  }
}
