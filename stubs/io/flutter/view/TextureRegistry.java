// Stand-in for the Flutter embedding (the host that loads this plug-in): not served by any registry.
package io.flutter.view;

/** The engine's registry of textures; the plug-in only holds it. */
public interface TextureRegistry {}
