// Stand-in for the Flutter embedding (the host that loads this plug-in): not served by any registry.
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

/** A plug-in that an engine attaches and detaches. */
public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /** What the engine hands a plug-in. */
  class FlutterPluginBinding {
    private final Context applicationContext;
    private final BinaryMessenger binaryMessenger;
    private final PlatformViewRegistry platformViewRegistry;
    private final TextureRegistry textureRegistry;

    /**
     * Carries no engine or asset lookup, unlike the real binding, which also offers
     * getFlutterEngine and getFlutterAssets.
     */
    public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger,
        PlatformViewRegistry platformViewRegistry, TextureRegistry textureRegistry) {
      this.applicationContext = applicationContext;
      this.binaryMessenger = binaryMessenger;
      this.platformViewRegistry = platformViewRegistry;
      this.textureRegistry = textureRegistry;
    }

    public Context getApplicationContext() {
      return applicationContext;
    }

    public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
      return platformViewRegistry;
    }

    public TextureRegistry getTextureRegistry() {
      return textureRegistry;
    }
  }
}
