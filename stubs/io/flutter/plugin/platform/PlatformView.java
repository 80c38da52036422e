// Stand-in for the Flutter embedding (the host that loads this plug-in): not served by any registry.
package io.flutter.plugin.platform;

import android.view.View;

/** An Android view that the engine embeds in the Flutter view tree. */
public interface PlatformView {
  View getView();

  void dispose();
}
