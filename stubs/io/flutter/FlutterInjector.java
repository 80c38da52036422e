// Stand-in for the Flutter embedding (the host that loads this plug-in): not served by any registry.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

/** Hands out the process-wide FlutterLoader. */
public final class FlutterInjector {
  private static final FlutterInjector INSTANCE = new FlutterInjector();
  private final FlutterLoader flutterLoader = new FlutterLoader();

  public static FlutterInjector instance() {
    return INSTANCE;
  }

  public FlutterLoader flutterLoader() {
    return flutterLoader;
  }
}
