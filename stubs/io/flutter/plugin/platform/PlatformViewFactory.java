// Stand-in for the Flutter embedding (the host that loads this plug-in): not served by any registry.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

/** Creates the platform views of one type. The stand-in engine hands creation arguments over decoded. */
public abstract class PlatformViewFactory {
  /**
   * Ignores the codec, which the real factory keeps and returns from getCreateArgsCodec.
   */
  public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {}

  public abstract PlatformView create(Context context, int viewId, Object args);
}
