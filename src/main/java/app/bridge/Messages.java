/*
 * Carries typed calls between Dart and Android over Flutter's binary messenger. Each message class
 * flattens to a positional list in toList and is rebuilt by fromList, whose setters throw
 * IllegalStateException when a required field is null. DataCodec and ExtendedCodec write a
 * one-byte tag before that list and map the tag back to a class when reading. Both use tags from
 * 128 upward for different classes, so a channel must be read with the codec that wrote it.
 * Api.setUp and FlutterApi.setUp pass each method's channel name, codec and handler lambda to
 * setUpChannel, which replies with the result or with wrapError's list.
 */
package app.bridge;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import downloads.DownloadStateException;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Map;

/** Message types, codecs and handler interfaces exchanged over the platform bridge. */
public class Messages {
  /** Download items keyed by name. */
  public static final class DownloadBatch {
    /**
     * Not null-checked, unlike the DownloadItem fields, so a batch may be built, sent and decoded
     * with no map at all.
     */
    private @Nullable Map<String, DownloadItem> items;

    public void setItems(@Nullable Map<String, DownloadItem> setterArg) {
      this.items = setterArg;
    }

    /**
     * Lets a batch be assembled with chained calls. build hands the builder's current map
     * reference to a fresh DownloadBatch, so a later setItems on the builder leaves built batches
     * alone, though both still share the same map object.
     */
    public static final class DownloadBatchBuilder {
      private @Nullable Map<String, DownloadItem> items;

      public @NonNull DownloadBatchBuilder setItems(@Nullable Map<String, DownloadItem> setterArg) {
        this.items = setterArg;
        return this;
      }

      public @NonNull DownloadBatch build() {
        DownloadBatch pigeonReturn = new DownloadBatch();
        pigeonReturn.setItems(items);
        return pigeonReturn;
      }
    }

    /**
     * Single-element list whose index 0 is what fromList reads back; when DataCodec writes it,
     * each DownloadItem value in the map goes through DataCodec.writeValue again and gets tag 130.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(1);
      toListResult.add(items);
      return toListResult;
    }

    static @NonNull DownloadBatch fromList(@NonNull ArrayList<Object> list) {
      DownloadBatch pigeonResult = new DownloadBatch();
      Object items = list.get(0);
      // Unchecked cast: generics are erased, so the map's values are not verified here, and a
      // wrongly typed value would only fail with ClassCastException where it is used as a
      // DownloadItem.
      pigeonResult.setItems((Map<String, DownloadItem>) items);
      return pigeonResult;
    }
  }

  /**
   * All four fields are required; each setter throws IllegalStateException on null, so decoding a
   * list with any null entry fails.
   */
  public static final class DownloadItem {
    private @Nullable String name;

    public void setName(@Nullable String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"name\" is null.");
      }
      this.name = setterArg;
    }

    private @Nullable String url;

    public void setUrl(@Nullable String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"url\" is null.");
      }
      this.url = setterArg;
    }

    private @Nullable String state;

    public void setState(@Nullable String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"state\" is null.");
      }
      this.state = setterArg;
    }

    /**
     * fromList reads this with a plain (Double) cast, so the element must arrive as a double; an
     * Integer there throws ClassCastException rather than being widened as the viewId fields are.
     */
    private @Nullable Double progress;

    public void setProgress(@Nullable Double setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"progress\" is null.");
      }
      this.progress = setterArg;
    }

    /**
     * Package-private, so code outside app.bridge cannot construct one and gets instances through
     * fromList.
     */
    DownloadItem() {}

    @NonNull
    ArrayList<Object> toList() {
      // Capacity 4 matches the four fields; the add order fixes indexes 0 to 3 that fromList
      // reads, so reordering one side without the other swaps fields.
      ArrayList<Object> toListResult = new ArrayList<>(4);
      toListResult.add(name);
      toListResult.add(url);
      toListResult.add(state);
      toListResult.add(progress);
      return toListResult;
    }

    /**
     * Runs each element through its validating setter, so a null at any index throws
     * IllegalStateException during decoding, before setUpChannel's handler and its try block ever
     * see the message.
     */
    static @NonNull DownloadItem fromList(@NonNull ArrayList<Object> list) {
      DownloadItem pigeonResult = new DownloadItem();
      Object name = list.get(0);
      pigeonResult.setName((String) name);
      Object url = list.get(1);
      pigeonResult.setUrl((String) url);
      Object state = list.get(2);
      pigeonResult.setState((String) state);
      Object progress = list.get(3);
      pigeonResult.setProgress((Double) progress);
      return pigeonResult;
    }
  }

  /**
   * Argument of Api.setItem, tagged 129 by DataCodec; name and url are both required.
   */
  public static final class MediaSource {
    private @Nullable String name;

    public @Nullable String getName() {
      return name;
    }

    public void setName(@Nullable String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"name\" is null.");
      }
      this.name = setterArg;
    }

    private @Nullable String url;

    public void setUrl(@Nullable String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"url\" is null.");
      }
      this.url = setterArg;
    }

    MediaSource() {}

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(2);
      toListResult.add(name);
      toListResult.add(url);
      return toListResult;
    }

    static @NonNull MediaSource fromList(@NonNull ArrayList<Object> list) {
      MediaSource pigeonResult = new MediaSource();
      Object name = list.get(0);
      pigeonResult.setName((String) name);
      Object url = list.get(1);
      pigeonResult.setUrl((String) url);
      return pigeonResult;
    }
  }

  /**
   * Argument of Api.setConfig, tagged 128 by DataCodec. name, url and licenseUrl are required,
   * while params and extras may be null and pass through without checks.
   */
  public static final class LicenseInfo {
    private @Nullable String name;

    public @Nullable String getName() {
      return name;
    }

    public void setName(@Nullable String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"name\" is null.");
      }
      this.name = setterArg;
    }

    private @Nullable String url;

    public @Nullable String getUrl() {
      return url;
    }

    public void setUrl(@Nullable String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"url\" is null.");
      }
      this.url = setterArg;
    }

    private @Nullable Map<String, String> params;

    public @Nullable Map<String, String> getParams() {
      return params;
    }

    public void setParams(@Nullable Map<String, String> setterArg) {
      this.params = setterArg;
    }

    private @Nullable String licenseUrl;

    public @Nullable String getLicenseUrl() {
      return licenseUrl;
    }

    public void setLicenseUrl(@Nullable String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"licenseUrl\" is null.");
      }
      this.licenseUrl = setterArg;
    }

    private @Nullable Map<String, String> extras;

    public @Nullable Map<String, String> getExtras() {
      return extras;
    }

    public void setExtras(@Nullable Map<String, String> setterArg) {
      this.extras = setterArg;
    }

    LicenseInfo() {}

    @NonNull
    ArrayList<Object> toList() {
      // Five slots in the order name, url, params, licenseUrl, extras; fromList reads the same
      // indexes 0 to 4.
      ArrayList<Object> toListResult = new ArrayList<>(5);
      toListResult.add(name);
      toListResult.add(url);
      toListResult.add(params);
      toListResult.add(licenseUrl);
      toListResult.add(extras);
      return toListResult;
    }

    static @NonNull LicenseInfo fromList(@NonNull ArrayList<Object> list) {
      LicenseInfo pigeonResult = new LicenseInfo();
      Object name = list.get(0);
      pigeonResult.setName((String) name);
      Object url = list.get(1);
      pigeonResult.setUrl((String) url);
      Object params = list.get(2);
      // Unchecked cast of the decoded map; null is accepted here because setParams performs no
      // check.
      pigeonResult.setParams((Map<String, String>) params);
      Object licenseUrl = list.get(3);
      pigeonResult.setLicenseUrl((String) licenseUrl);
      Object extras = list.get(4);
      pigeonResult.setExtras((Map<String, String>) extras);
      return pigeonResult;
    }
  }

  /**
   * Host-side handlers for the data channels. Every method is registered with DataCodec, so its
   * argument and return types must be ones DataCodec or the standard codec can write.
   */
  public interface Api {

    /**
     * The returned batch is encoded under tag 131, with each DownloadItem in its map under tag
     * 130. A thrown DownloadStateException reaches setUpChannel's catch and goes back as
     * wrapError's three-element list.
     */
    @NonNull
    DownloadBatch getState() throws DownloadStateException;

    void setEnabled(@NonNull Boolean value);

    /**
     * These checked exceptions can leave the lambda in setUp only because Call.run declares throws
     * Exception.
     */
    void setConfig(@NonNull LicenseInfo config)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException;

    void setItem(@NonNull MediaSource item);

    /** Binds each method to its channel dev.flutter.pigeon.Api.<method>; a null api clears them. */
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable Api api) {
      // Channel names are this prefix plus the method name, e.g.
      // "dev.flutter.pigeon.Api.getState"; a sender must use the same strings to reach these
      // handlers.
      String prefix = "dev.flutter.pigeon.Api.";
      // getState's lambda ignores args and its batch becomes the reply value; the void methods
      // below return null, so their reply is a one-element list holding null.
      setUpChannel(binaryMessenger, prefix + "getState", DataCodec.INSTANCE,
              api == null ? null : args -> api.getState());
      // The argument is the first list element, cast to the declared type; an empty list throws
      // IndexOutOfBoundsException, which setUpChannel turns into an error reply.
      setUpChannel(binaryMessenger, prefix + "setEnabled", DataCodec.INSTANCE,
              api == null ? null : args -> { api.setEnabled((Boolean) args.get(0)); return null; });
      setUpChannel(binaryMessenger, prefix + "setConfig", DataCodec.INSTANCE,
              api == null ? null : args -> { api.setConfig((LicenseInfo) args.get(0)); return null; });
      setUpChannel(binaryMessenger, prefix + "setItem", DataCodec.INSTANCE,
              api == null ? null : args -> { api.setItem((MediaSource) args.get(0)); return null; });
    }
  }

  /**
   * Only viewId and httpHeaders are required; the url, referer, encoding, body and method setters
   * accept null.
   */
  public static final class WebViewRequest {
    private @Nullable String url;

    public @Nullable String getUrl() {
      return url;
    }

    public void setUrl(@Nullable String setterArg) {

      this.url = setterArg;
    }

    private @Nullable String referer;

    public @Nullable String getReferer() {
      return referer;
    }

    public void setReferer(@Nullable String setterArg) {

      this.referer = setterArg;
    }

    private @Nullable Map<String, String> httpHeaders;

    public @Nullable Map<String, String> getHttpHeaders() {
      return httpHeaders;
    }

    public void setHttpHeaders(@Nullable Map<String, String> setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"httpHeaders\" is null.");
      }
      this.httpHeaders = setterArg;
    }

    private @Nullable String encoding;

    public @Nullable String getEncoding() {
      return encoding;
    }

    public void setEncoding(@Nullable String setterArg) {

      this.encoding = setterArg;
    }

    private @Nullable String body;

    public @Nullable String getBody() {
      return body;
    }

    public void setBody(@Nullable String setterArg) {

      this.body = setterArg;
    }

    private @Nullable String method;

    public @Nullable String getMethod() {
      return method;
    }

    public void setMethod(@Nullable String setterArg) {

      this.method = setterArg;
    }

    /**
     * Long because StandardMessageCodec hands back integers that fit in 32 bits as Integer and
     * larger ones as Long; fromList widens either case to Long.
     */
    private @Nullable Long viewId;

    public @Nullable Long getViewId() {
      return viewId;
    }

    public void setViewId(@Nullable Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"viewId\" is null.");
      }
      this.viewId = setterArg;
    }

    WebViewRequest() {}

    @NonNull
    ArrayList<Object> toList() {
      // The list order (viewId, url, method, body, referer, httpHeaders, encoding) differs from
      // the field declaration order; fromList reads the same indexes, so both must change
      // together.
      ArrayList<Object> toListResult = new ArrayList<>(7);
      toListResult.add(viewId);
      toListResult.add(url);
      toListResult.add(method);
      toListResult.add(body);
      toListResult.add(referer);
      toListResult.add(httpHeaders);
      toListResult.add(encoding);
      return toListResult;
    }

    static @NonNull WebViewRequest fromList(@NonNull ArrayList<Object> list) {
      WebViewRequest pigeonResult = new WebViewRequest();
      Object viewId = list.get(0);
      // A conditional with Integer and Long operands unboxes both to long, so Integer 5 becomes 5L
      // before boxing to Long; null stays null and setViewId then rejects it.
      pigeonResult.setViewId(
              (viewId == null)
                      ? null
                      : ((viewId instanceof Integer) ? (Integer) viewId : (Long) viewId));
      Object url = list.get(1);
      pigeonResult.setUrl((String) url);
      Object method = list.get(2);
      pigeonResult.setMethod((String) method);
      Object body = list.get(3);
      pigeonResult.setBody((String) body);
      Object referer = list.get(4);
      pigeonResult.setReferer((String) referer);
      Object httpHeaders = list.get(5);
      // httpHeaders is required, so a null map at index 5 throws IllegalStateException even though
      // the optional strings around it may be null.
      pigeonResult.setHttpHeaders((Map<String, String>) httpHeaders);
      Object encoding = list.get(6);
      pigeonResult.setEncoding((String) encoding);
      return pigeonResult;
    }
  }

  /**
   * Argument of FlutterApi.setHeaders, tagged 128 by ExtendedCodec; its map is not null-checked,
   * and it keeps the implicit public constructor.
   */
  public static final class Headers {
    private @Nullable Map<String, String> headers;

    public @Nullable Map<String, String> getHeaders() {
      return headers;
    }

    public void setHeaders(@Nullable Map<String, String> setterArg) {

      this.headers = setterArg;
    }

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(1);
      toListResult.add(headers);
      return toListResult;
    }

    static @NonNull Headers fromList(@NonNull ArrayList<Object> list) {
      Headers pigeonResult = new Headers();
      Object headers = list.get(0);
      pigeonResult.setHeaders((Map<String, String>) headers);
      return pigeonResult;
    }
  }

  /**
   * Serves as both the reply of FlutterApi.getPosition and the argument of seekTo, tagged 132 by
   * ExtendedCodec; both fields are required.
   */
  public static final class Position {
    private @Nullable Long viewId;

    public @Nullable Long getViewId() {
      return viewId;
    }

    public void setViewId(@Nullable Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"viewId\" is null.");
      }
      this.viewId = setterArg;
    }

    private @Nullable Long position;

    public @Nullable Long getPosition() {
      return position;
    }

    public void setPosition(@Nullable Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"position\" is null.");
      }
      this.position = setterArg;
    }

    Position() {}

    /**
     * The builder's setters accept null, but build forwards to Position's checking setters, so
     * calling build before setting both values throws IllegalStateException.
     */
    public static final class PositionBuilder {
      private @Nullable Long viewId;

      public @NonNull PositionBuilder setViewId(@Nullable Long setterArg) {
        this.viewId = setterArg;
        return this;
      }

      private @Nullable Long position;

      public @NonNull PositionBuilder setPosition(@Nullable Long setterArg) {
        this.position = setterArg;
        return this;
      }

      public @NonNull Position build() {
        Position pigeonReturn = new Position();
        pigeonReturn.setViewId(viewId);
        pigeonReturn.setPosition(position);
        return pigeonReturn;
      }
    }

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(2);
      toListResult.add(viewId);
      toListResult.add(position);
      return toListResult;
    }

    static @NonNull Position fromList(@NonNull ArrayList<Object> list) {
      Position pigeonResult = new Position();
      Object viewId = list.get(0);
      pigeonResult.setViewId(
              (viewId == null)
                      ? null
                      : ((viewId instanceof Integer) ? (Integer) viewId : (Long) viewId));
      // Same Integer-or-Long widening as viewId; e.g. a position of 3000000000 exceeds the int
      // range, arrives as Long and is taken as is.
      Object position = list.get(1);
      pigeonResult.setPosition(
              (position == null)
                      ? null
                      : ((position instanceof Integer) ? (Integer) position : (Long) position));
      return pigeonResult;
    }
  }

  /**
   * Argument of FlutterApi.setPlaybackSpeed, tagged 131; speed is read with a plain Double cast,
   * while viewId is widened.
   */
  public static final class PlaybackSpeed {
    private @Nullable Long viewId;

    public @Nullable Long getViewId() {
      return viewId;
    }

    public void setViewId(@Nullable Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"viewId\" is null.");
      }
      this.viewId = setterArg;
    }

    private @Nullable Double speed;

    public @Nullable Double getSpeed() {
      return speed;
    }

    public void setSpeed(@Nullable Double setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"speed\" is null.");
      }
      this.speed = setterArg;
    }

    PlaybackSpeed() {}

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(2);
      toListResult.add(viewId);
      toListResult.add(speed);
      return toListResult;
    }

    static @NonNull PlaybackSpeed fromList(@NonNull ArrayList<Object> list) {
      PlaybackSpeed pigeonResult = new PlaybackSpeed();
      Object viewId = list.get(0);
      pigeonResult.setViewId(
              (viewId == null)
                      ? null
                      : ((viewId instanceof Integer) ? (Integer) viewId : (Long) viewId));
      Object speed = list.get(1);
      pigeonResult.setSpeed((Double) speed);
      return pigeonResult;
    }
  }

  /**
   * Argument of FlutterApi.setVolume, tagged 134 by ExtendedCodec; viewId and volume are both
   * required.
   */
  public static final class Volume {
    private @Nullable Long viewId;

    public @Nullable Long getViewId() {
      return viewId;
    }

    public void setViewId(@Nullable Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"viewId\" is null.");
      }
      this.viewId = setterArg;
    }

    private @Nullable Double volume;

    public @Nullable Double getVolume() {
      return volume;
    }

    public void setVolume(@Nullable Double setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"volume\" is null.");
      }
      this.volume = setterArg;
    }

    Volume() {}

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(2);
      toListResult.add(viewId);
      toListResult.add(volume);
      return toListResult;
    }

    static @NonNull Volume fromList(@NonNull ArrayList<Object> list) {
      Volume pigeonResult = new Volume();
      Object viewId = list.get(0);
      pigeonResult.setViewId(
              (viewId == null)
                      ? null
                      : ((viewId instanceof Integer) ? (Integer) viewId : (Long) viewId));
      Object volume = list.get(1);
      pigeonResult.setVolume((Double) volume);
      return pigeonResult;
    }
  }

  /**
   * Argument of FlutterApi.setLooping, tagged 130 by ExtendedCodec; both fields are required.
   */
  public static final class Looping {
    private @Nullable Long viewId;

    public @Nullable Long getViewId() {
      return viewId;
    }

    public void setViewId(@Nullable Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"viewId\" is null.");
      }
      this.viewId = setterArg;
    }

    private @Nullable Boolean looping;

    public @Nullable Boolean getLooping() {
      return looping;
    }

    public void setLooping(@Nullable Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"isLooping\" is null.");
      }
      this.looping = setterArg;
    }

    Looping() {}

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(2);
      toListResult.add(viewId);
      toListResult.add(looping);
      return toListResult;
    }

    static @NonNull Looping fromList(@NonNull ArrayList<Object> list) {
      Looping pigeonResult = new Looping();
      Object viewId = list.get(0);
      pigeonResult.setViewId(
              (viewId == null)
                      ? null
                      : ((viewId instanceof Integer) ? (Integer) viewId : (Long) viewId));
      Object looping = list.get(1);
      pigeonResult.setLooping((Boolean) looping);
      return pigeonResult;
    }
  }

  /**
   * Carries only a view id and is the argument of getPosition, dispose, pause and play;
   * ExtendedCodec tags it 133.
   */
  public static final class ViewRequest {
    private @Nullable Long viewId;

    public @Nullable Long getViewId() {
      return viewId;
    }

    public void setViewId(@Nullable Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"viewId\" is null.");
      }
      this.viewId = setterArg;
    }

    ViewRequest() {}

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(1);
      toListResult.add(viewId);
      return toListResult;
    }

    static @NonNull ViewRequest fromList(@NonNull ArrayList<Object> list) {
      ViewRequest pigeonResult = new ViewRequest();
      Object viewId = list.get(0);
      pigeonResult.setViewId(
              (viewId == null)
                      ? null
                      : ((viewId instanceof Integer) ? (Integer) viewId : (Long) viewId));
      return pigeonResult;
    }
  }

  /** Handler of web view and playback messages. */
  public interface FlutterApi {
    void loadRequest(
            @NonNull app.bridge.Messages.WebViewRequest webViewRequest);

    /**
     * Unlike the void methods, the returned Position becomes the reply value and is written by
     * ExtendedCodec under tag 132.
     */
    @NonNull
    app.bridge.Messages.Position getPosition(@NonNull ViewRequest viewRequest);

    void setPlaybackSpeed(@NonNull PlaybackSpeed playbackSpeed);

    void dispose(@NonNull ViewRequest viewRequest);

    void pause(@NonNull ViewRequest viewRequest);

    void play(@NonNull ViewRequest viewRequest);

    void setHeaders(@NonNull Headers headers);

    void setVolume(@NonNull Volume arg);

    void seekTo(@NonNull app.bridge.Messages.Position position);

    void setLooping(@NonNull Looping arg);

    /**
     * Binds each method to its channel dev.flutter.pigeon.FlutterApi.<method>; a null api clears
     * them.
     */
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable FlutterApi api) {
      // Every method here uses ExtendedCodec, whose tags 128 to 131 name different classes than
      // DataCodec's, so these channels cannot share Api's codec.
      String prefix = "dev.flutter.pigeon.FlutterApi.";
      setUpChannel(binaryMessenger, prefix + "loadRequest", ExtendedCodec.INSTANCE,
              api == null ? null : args -> { api.loadRequest((WebViewRequest) args.get(0)); return null; });
      setUpChannel(binaryMessenger, prefix + "getPosition", ExtendedCodec.INSTANCE,
              api == null ? null : args -> api.getPosition((ViewRequest) args.get(0)));
      setUpChannel(binaryMessenger, prefix + "setPlaybackSpeed", ExtendedCodec.INSTANCE,
              api == null ? null : args -> { api.setPlaybackSpeed((PlaybackSpeed) args.get(0)); return null; });
      setUpChannel(binaryMessenger, prefix + "dispose", ExtendedCodec.INSTANCE,
              api == null ? null : args -> { api.dispose((ViewRequest) args.get(0)); return null; });
      setUpChannel(binaryMessenger, prefix + "pause", ExtendedCodec.INSTANCE,
              api == null ? null : args -> { api.pause((ViewRequest) args.get(0)); return null; });
      setUpChannel(binaryMessenger, prefix + "play", ExtendedCodec.INSTANCE,
              api == null ? null : args -> { api.play((ViewRequest) args.get(0)); return null; });
      setUpChannel(binaryMessenger, prefix + "setHeaders", ExtendedCodec.INSTANCE,
              api == null ? null : args -> { api.setHeaders((Headers) args.get(0)); return null; });
      setUpChannel(binaryMessenger, prefix + "setVolume", ExtendedCodec.INSTANCE,
              api == null ? null : args -> { api.setVolume((Volume) args.get(0)); return null; });
      setUpChannel(binaryMessenger, prefix + "seekTo", ExtendedCodec.INSTANCE,
              api == null ? null : args -> { api.seekTo((Position) args.get(0)); return null; });
      setUpChannel(binaryMessenger, prefix + "setLooping", ExtendedCodec.INSTANCE,
              api == null ? null : args -> { api.setLooping((Looping) args.get(0)); return null; });
    }
  }

  /** One method of an API: takes the message's list of arguments and returns the result. */
  private interface Call {
    /**
     * Declared throws Exception so handler lambdas can call methods with checked exceptions, such
     * as Api.setConfig, without wrapping them.
     */
    Object run(ArrayList<Object> args) throws Exception;
  }

  /**
   * One channel per method. The reply is a one-element list with the result (null for void), or
   * wrapError's list when the call throws; a null call clears the channel's handler.
   */
  private static void setUpChannel(@NonNull BinaryMessenger binaryMessenger, @NonNull String name,
          @NonNull StandardMessageCodec codec, @Nullable Call call) {
    // A new channel object per call; the handler is registered with the messenger under the
    // channel name, so calling setUp again replaces the earlier handler for that name.
    BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, name, codec);
    // Null clears the handler, which is how setUp(messenger, null) unregisters every method of an
    // API.
    if (call == null) {
      channel.setMessageHandler(null);
      return;
    }
    channel.setMessageHandler(
            (message, reply) -> {
              // A success reply is this one-element list; for a void method the element is null.
              ArrayList<Object> wrapped = new ArrayList<>(1);
              try {
                // The decoded message is cast to a list, and each lambda reads its arguments from
                // it by index.
                wrapped.add(call.run((ArrayList<Object>) message));
              } catch (Throwable exception) {
                // Replaces the list rather than appending to it, so an error reply has three
                // elements and a success reply one.
                wrapped = wrapError(exception);
              }
              reply.reply(wrapped);
            });
  }

  /** Codec for the messages of Api; custom types are tagged 128 to 131. */
  static class DataCodec extends StandardMessageCodec {
    /**
     * Single shared instance; the private constructor means every Api channel uses this one
     * object.
     */
    public static final DataCodec INSTANCE = new DataCodec();

    private DataCodec() {
    }

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      // Java bytes are signed, so tag 0x80 is read back as -128; each case casts its number to
      // byte, e.g. (byte) 128 is -128, which is why the cases match what writeValue wrote.
      switch (type) {
        case (byte) 128:
          {
                  // readValue consumes the list written right after the tag, then fromList
                  // rebuilds the object and runs its null checks.
                  return LicenseInfo.fromList((ArrayList<Object>) readValue(buffer));
                }
        case (byte) 129:
          {
                  return MediaSource.fromList((ArrayList<Object>) readValue(buffer));
                }
        case (byte) 130:
          {
                  return DownloadItem.fromList((ArrayList<Object>) readValue(buffer));
                }
        case (byte) 131:
          {
                  return DownloadBatch.fromList((ArrayList<Object>) readValue(buffer));
                }
        default:
          // Tags not listed here go to StandardMessageCodec, which handles its built-in types.
          return super.readValueOfType(type, buffer);

      }
    }
    /**
     * Writes a one-byte tag, then the value's list form. Each tag must match the case in readValueOfType that
     * rebuilds that type. write(int) keeps only the low 8 bits, so 128 goes out as 0x80.
     */
    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      // The instanceof checks run before falling back to super, so a custom object never reaches
      // StandardMessageCodec, which rejects values it does not know with an exception.
      if (value instanceof LicenseInfo) {
        stream.write(128);
        writeValue(stream, ((LicenseInfo) value).toList());
      } else
      if (value instanceof MediaSource) {
        stream.write(129);
        writeValue(stream, ((MediaSource) value).toList());
      } else
      if (value instanceof DownloadItem) {
        stream.write(130);
        writeValue(stream, ((DownloadItem) value).toList());
      } else
      if (value instanceof DownloadBatch) {
        stream.write(131);
        writeValue(stream, ((DownloadBatch) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /** Codec for the messages of FlutterApi; custom types are tagged 128 to 134. */
  static class ExtendedCodec extends StandardMessageCodec {
    /**
     * Shared instance used by FlutterApi.setUp for all ten channels.
     */
    public static final ExtendedCodec INSTANCE = new ExtendedCodec();

    private ExtendedCodec() {
    }

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      // Same signed-byte matching as DataCodec: tags 128 to 134 arrive as -128 to -122.
      switch (type) {
        case (byte) 128:
          {
                  return Headers.fromList((ArrayList<Object>) readValue(buffer));
                }
        case (byte) 129:
          {
                  // WebViewRequest.fromList reads seven elements, so a shorter list throws
                  // IndexOutOfBoundsException here.
                  return WebViewRequest.fromList((ArrayList<Object>) readValue(buffer));
                }
        case (byte) 130:
          {
                  return Looping.fromList((ArrayList<Object>) readValue(buffer));
                }
        case (byte) 131:
          {
                  return PlaybackSpeed.fromList((ArrayList<Object>) readValue(buffer));
                }
        case (byte) 132:
          {
                  return Position.fromList((ArrayList<Object>) readValue(buffer));
                }
        case (byte) 133:
          {
                  return ViewRequest.fromList((ArrayList<Object>) readValue(buffer));
                }
        case (byte) 134:
          {
                  return Volume.fromList((ArrayList<Object>) readValue(buffer));
                }
        default:
          return super.readValueOfType(type, buffer);

      }
    }
    /**
     * Tags here must mirror readValueOfType above; e.g. a Volume is written as tag 134 followed by
     * the two-element list [viewId, volume].
     */
    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      if (value instanceof Headers) {
        stream.write(128);
        writeValue(stream, ((Headers) value).toList());
      } else if (value instanceof WebViewRequest) {
        stream.write(129);
        writeValue(stream, ((WebViewRequest) value).toList());
      } else if (value instanceof Looping) {
        stream.write(130);
        writeValue(stream, ((Looping) value).toList());
      } else if (value instanceof PlaybackSpeed) {
        stream.write(131);
        writeValue(stream, ((PlaybackSpeed) value).toList());
      } else if (value instanceof Position) {
        stream.write(132);
        writeValue(stream, ((Position) value).toList());
      } else if (value instanceof ViewRequest) {
        stream.write(133);
        writeValue(stream, ((ViewRequest) value).toList());
      } else if (value instanceof Volume) {
        stream.write(134);
        writeValue(stream, ((Volume) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /**
   * Builds the three-element error reply. A BridgeException supplies its own code, message and
   * details; any other Throwable gives its toString, its simple class name, and a string holding
   * the cause and Android's formatted stack trace.
   */
  @NonNull
  protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    ArrayList<Object> errorList = new ArrayList<>(3);
    if (exception instanceof app.bridge.Messages.BridgeException) {
      app.bridge.Messages.BridgeException error = (app.bridge.Messages.BridgeException) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      // Example: new IllegalStateException("x") yields ["java.lang.IllegalStateException: x",
      // "IllegalStateException", "Cause: null, Stacktrace: ..."].
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      errorList.add(
              "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
    return errorList;
  }

  /** Error carrying a code and details for the caller. */
  public static class BridgeException extends RuntimeException {

    /** The error code. */
    public String code;

    /** The error details. */
    public Object details;

  }
}
