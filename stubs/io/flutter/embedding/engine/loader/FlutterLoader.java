// Stand-in for the Flutter embedding (the host that loads this plug-in): not served by any registry.
package io.flutter.embedding.engine.loader;

/** Maps a Dart asset name to the path it has in the app's assets. */
public final class FlutterLoader {
  /**
   * Always uses the flutter_assets folder and needs no startInitialization, unlike the real
   * loader.
   */
  public String getLookupKeyForAsset(String asset) {
    return "flutter_assets/" + asset;
  }

  public String getLookupKeyForAsset(String asset, String packageName) {
    return getLookupKeyForAsset("packages/" + packageName + "/" + asset);
  }
}
