// Stand-in for the Flutter embedding (the host that loads this plug-in): not served by any registry.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the engine for the start and the tests: keeps the handlers that plug-ins set per channel
 * and the view factories by type; the Dart side delivers messages, listens to what the plug-ins
 * send, and creates views.
 */
public final class FlutterEngine implements BinaryMessenger, PlatformViewRegistry, TextureRegistry {
  private final Context context;
  private final FlutterPluginBinding binding;
  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
  private final Map<String, BinaryReply> listeners = new HashMap<>();
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();

  public FlutterEngine(Context context) {
    this.context = context;
    this.binding = new FlutterPluginBinding(context, this, this, this);
  }

  public FlutterPluginBinding getPluginBinding() {
    return binding;
  }

  /**
   * Hands the message to the listener set by listen and drops it if there is none, where the real
   * engine sends it on to Dart.
   */
  @Override
  public void send(String channel, ByteBuffer message) {
    BinaryReply listener = listeners.get(channel);
    if (listener != null) {
      listener.reply(message);
    }
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewTypeId, factory) == null;
  }

  public boolean hasHandler(String channel) {
    return handlers.containsKey(channel);
  }

  /** Delivers a message from the Dart side; returns the reply, null where no handler is set. */
  public ByteBuffer deliver(String channel, ByteBuffer message) {
    // Only a reply given before onMessage returns is caught, so a handler that replies later gets
    // null from this method.
    BinaryMessageHandler handler = handlers.get(channel);
    ByteBuffer[] reply = new ByteBuffer[1];
    if (handler != null) {
      handler.onMessage(message, r -> reply[0] = r);
    }
    return reply[0];
  }

  /** The Dart side's listener of what plug-ins send on the channel. */
  public void listen(String channel, BinaryReply listener) {
    listeners.put(channel, listener);
  }

  public PlatformView createView(String viewType, int viewId, Object args) {
    return factories.get(viewType).create(context, viewId, args);
  }
}
