/*
 * discoverDevices runs each search on one executor, sending an M-SEARCH and passing every answer,
 * like every NOTIFY from the shared listener, through handlePacket, which fetches descriptions,
 * keeps a Device per USN and emits DLNADevicesChanged. cast looks up a discovered device, opens
 * the proxy server, starts DlnaProxyService, records castDevice and sends SetAVTransportURI then
 * Play. play, pause, seek, stop and getPlaybackInfo act on castDevice on the same single-thread
 * action executor, so they follow cast. The renderer then fetches through serve, which fetches the
 * real URL, routes playlist entries back through the proxy and strips wrappers from media.
 * endSession and invalidate tear the session down.
 */
package com.peldevia.dlna;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import network.HttpClientProvider;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Casts video to DLNA media renderers on the local network: SSDP discovery, the renderer's
 * AVTransport SOAP actions, and a local HTTP proxy through which the renderer fetches the stream
 * with any PNG wrapper stripped. DlnaProxyService keeps the process alive while casting.
 */
public class DLNACastModule extends ReactContextBaseJavaModule {
  private static final String TAG = "DLNACastModule";
  private static final String MODULE_NAME = "DLNACast";
  /**
   * Payload is {devices: [...]}, each entry holding id, name and location.
   */
  private static final String EVENT_DEVICES_CHANGED = "DLNADevicesChanged";

  /** Settings holding the SSDP group address and port; the standard ones when unset. */
  static final String PREFERENCES_NAME = "dlna_settings";
  /**
   * Both keys are read at each discovery, but the NOTIFY listener stays on the port it first
   * opened until stopDiscovery.
   */
  static final String KEY_SSDP_ADDRESS = "ssdp_address";
  static final String KEY_SSDP_PORT = "ssdp_port";
  /**
   * The standard UPnP multicast group and port.
   */
  private static final String DEFAULT_SSDP_ADDRESS = "239.255.255.250";
  private static final int DEFAULT_SSDP_PORT = 1900;

  /**
   * Sent as ST, so only renderers offering AVTransport answer the search.
   */
  private static final String SEARCH_TARGET = "urn:schemas-upnp-org:service:AVTransport:1";
  /**
   * Matches each service element, with or without a namespace prefix, capturing its inner XML;
   * DOTALL lets it span lines, and the lazy group stops at the first closing tag, so neighbouring
   * services stay apart.
   */
  private static final Pattern SERVICE =
    Pattern.compile("<(?:[\\w.-]+:)?service(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?service\\s*>", Pattern.DOTALL);
  /**
   * In #EXT-X-KEY:METHOD=AES-128,URI="key.bin" the captured value is key.bin.
   */
  private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");
  /**
   * A body of known size up to 8 MiB (an HLS segment) is read whole, so the stripped length goes
   * out as Content-Length; longer or open-ended bodies are streamed.
   */
  private static final long MAX_BUFFERED_BYTES = 8L * 1024L * 1024L;

  /**
   * id is the USN, location the description URL, controlUrl the absolute AVTransport control URL,
   * serviceType the full type used as SOAP namespace and SOAPACTION prefix.
   */
  private static final class Device {
    final String id;
    final String location;
    final String name;
    final String controlUrl;
    final String serviceType;

    Device(String id, String location, String name, String controlUrl, String serviceType) {
      this.id = id;
      this.location = location;
      this.name = name;
      this.controlUrl = controlUrl;
      this.serviceType = serviceType;
    }

    /**
     * Only id, name and location go to JS; the control details stay native.
     */
    WritableMap toMap() {
      WritableMap map = Arguments.createMap();
      map.putString("id", id);
      map.putString("name", name);
      map.putString("location", location);
      return map;
    }
  }

  private final ReactApplicationContext reactContext;
  // Devices by their SSDP USN.
  private final Map<String, Device> devices = new ConcurrentHashMap<>();
  /**
   * One thread, so searches never overlap and roundAnswers belongs to a single search.
   */
  private final ExecutorService discoveryExecutor = Executors.newSingleThreadExecutor();
  // One thread, so the SOAP actions reach the renderer in the order JS called them.
  private final ExecutorService actionExecutor = Executors.newSingleThreadExecutor();
  /**
   * One pooled thread per renderer connection, so parallel requests do not wait on each other.
   */
  private final ExecutorService proxyExecutor = Executors.newCachedThreadPool();
  private OkHttpClient client;
  /**
   * Guarded by the monitor, with startNotifyListener and stopDiscovery.
   */
  private MulticastSocket notifySocket;
  /**
   * Guarded by the monitor; opened by the first proxyUrl of a session and closed by endSession.
   */
  private ServerSocket proxyServer;
  // USNs heard during the running search; null between searches.
  private volatile Set<String> roundAnswers;
  /**
   * Null means no session; control and getPlaybackInfo reject while it is null.
   */
  private volatile Device castDevice;

  public DLNACastModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  @NonNull
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Derived from the shared client so it keeps its settings, with a 10-second limit per whole call
   * for descriptions and SOAP actions; serve uses the shared client directly, without this limit.
   */
  private synchronized OkHttpClient client() {
    if (client == null) {
      client = HttpClientProvider.getClient().newBuilder().callTimeout(10, TimeUnit.SECONDS).build();
    }
    return client;
  }

  /**
   * Sends an M-SEARCH for AVTransport renderers and collects answers for timeoutMs. Devices that
   * neither answer nor announce themselves during the search drop out.
   */
  @ReactMethod
  public void discoverDevices(double timeoutMs, Promise promise) {
    // Each search runs on discoveryExecutor, so the promise settles there.
    discoveryExecutor.execute(() -> {
      try {
        SharedPreferences settings = reactContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        InetAddress group = InetAddress.getByName(settings.getString(KEY_SSDP_ADDRESS, DEFAULT_SSDP_ADDRESS));
        int port = settings.getInt(KEY_SSDP_PORT, DEFAULT_SSDP_PORT);
        // Opened before the search, so NOTIFY packets heard during this round also mark devices as
        // answered.
        startNotifyListener(group, port);
        Set<String> answered = ConcurrentHashMap.newKeySet();
        // Published before the M-SEARCH goes out, so handlePacket on either thread records answers
        // from the start.
        roundAnswers = answered;
        // Replies come back unicast to this socket's own port.
        try (DatagramSocket socket = new DatagramSocket()) {
          byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
            + "HOST: " + group.getHostAddress() + ":" + port + "\r\n"
            + "MAN: \"ssdp:discover\"\r\n"
            + "MX: 2\r\n"
            + "ST: " + SEARCH_TARGET + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
          socket.send(new DatagramPacket(search, search.length, group, port));
          // timeoutMs 3000 gives 3,000,000,000 ns; a fraction of a millisecond is dropped by the
          // cast.
          long deadline = System.nanoTime() + (long) timeoutMs * 1_000_000L;
          byte[] buffer = new byte[8192];
          while (true) {
            long remaining = (deadline - System.nanoTime()) / 1_000_000L;
            // The loop ends at 0 or below, so setSoTimeout never gets 0, which would block with no
            // limit.
            if (remaining <= 0) break;
            socket.setSoTimeout((int) remaining);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
              socket.receive(packet);
            } catch (SocketTimeoutException e) {
              break;
            }
            // The deadline is checked only between packets, so a description fetch inside
            // handlePacket can carry the round past timeoutMs.
            handlePacket(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
          }
        } finally {
          // Cleared even when the send fails, so later NOTIFY packets stop counting toward this
          // round.
          roundAnswers = null;
        }
        // Drops every device not heard this round; retainAll returns true only when something was
        // removed, so the event fires only then, new devices having been announced by handlePacket
        // already.
        if (devices.keySet().retainAll(answered)) emitDevicesChanged();
        promise.resolve(deviceList());
      } catch (Exception e) {
        // On failure, such as an unknown group host, the device list is left as it was.
        promise.reject("DLNA_DISCOVERY_FAILED", e.getMessage(), e);
      }
    });
  }

  /** Closes the NOTIFY listener that the first discovery opened. */
  @ReactMethod
  public synchronized void stopDiscovery() {
    // Closing makes the blocked receive throw, which ends the listener thread; the next discovery
    // opens a new one.
    if (notifySocket != null) {
      notifySocket.close();
      notifySocket = null;
    }
  }

  /** Listens on the SSDP port (joined to the group when it is a multicast address) for NOTIFY. */
  private synchronized void startNotifyListener(InetAddress group, int port) {
    // One listener at a time; later discoveries reuse it.
    if (notifySocket != null) return;
    try {
      // Binds the port on all interfaces; for a unicast address in settings it only listens on
      // that port, with no group to join.
      MulticastSocket socket = new MulticastSocket(port);
      if (group.isMulticastAddress()) socket.joinGroup(group);
      notifySocket = socket;
      Thread thread = new Thread(() -> {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
          try {
            socket.receive(packet);
          } catch (IOException e) {
            break;
          }
          // A packet that arrived while stopDiscovery closed the socket is dropped.
          if (socket.isClosed()) break;
          handlePacket(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
      }, "DLNACastNotify");
      // A daemon thread, so it does not keep the JVM running.
      thread.setDaemon(true);
      thread.start();
    } catch (IOException e) {
      // Search answers still arrive on the search socket.
      Log.w(TAG, "NOTIFY listener unavailable", e);
    }
  }

  /**
   * Runs on both the search thread and the NOTIFY thread; packets SsdpResponse cannot parse are
   * ignored.
   */
  private void handlePacket(String packet) {
    SsdpResponse response = SsdpResponse.parse(packet);
    if (response == null) return;
    Device known = devices.get(response.deviceUsn);
    // A description is fetched only for a new USN or a moved location, so repeated answers cost no
    // HTTP request.
    if (known == null || !known.location.equals(response.location)) {
      Device device = describe(response);
      // A device whose description fails or lacks AVTransport is neither stored nor counted as
      // answered, so a known device that moved and then fails is pruned at the end of the round.
      if (device == null) return;
      devices.put(device.id, device);
      emitDevicesChanged();
    }
    // Read once, since the search thread may null the field at any moment.
    Set<String> answered = roundAnswers;
    if (answered != null) answered.add(response.deviceUsn);
  }

  /** Reads the device description for its name and AVTransport control URL; null without one. */
  private Device describe(SsdpResponse response) {
    try (Response reply = client().newCall(new Request.Builder().url(response.location).build()).execute()) {
      if (!reply.isSuccessful()) return null;
      String xml = reply.body().string();
      Matcher service = SERVICE.matcher(xml);
      // The first service whose type contains :service:AVTransport: wins, whatever its version
      // number.
      while (service.find()) {
        String serviceType = UpnpResponseParser.extractTagValue(service.group(1), "serviceType");
        if (!serviceType.contains(":service:AVTransport:")) continue;
        // With no URLBase the description's own location is the base: location /desc.xml on port
        // 49152 and controlURL /ctl/avt resolve to /ctl/avt on that host and port.
        String base = UpnpResponseParser.extractTagValue(xml, "URLBase");
        HttpUrl controlUrl = HttpUrl.get(base.isEmpty() ? response.location : base)
          .resolve(UpnpResponseParser.extractTagValue(service.group(1), "controlURL"));
        // resolve gives null when the controlURL cannot form a URL.
        if (controlUrl == null) return null;
        String name = UpnpResponseParser.extractTagValue(xml, "friendlyName");
        // With no friendlyName the control URL's host serves as the name.
        return new Device(response.deviceUsn, response.location, name.isEmpty() ? controlUrl.host() : name,
          controlUrl.toString(), serviceType);
      }
    } catch (Exception e) {
      // Network errors and malformed URLs, which make HttpUrl.get throw, end here with a log and
      // null.
      Log.w(TAG, "Device description unavailable: " + response.location, e);
    }
    return null;
  }

  /**
   * A fresh array on each call, since the event and the promise each need their own.
   */
  private WritableArray deviceList() {
    WritableArray list = Arguments.createArray();
    for (Device device : devices.values()) list.pushMap(device.toMap());
    return list;
  }

  private void emitDevicesChanged() {
    // Events are dropped while no React instance is active.
    if (!reactContext.hasActiveReactInstance()) return;
    WritableMap params = Arguments.createMap();
    params.putArray("devices", deviceList());
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(EVENT_DEVICES_CHANGED, params);
  }

  /** Hands the renderer the URL through the local proxy (SetAVTransportURI), then plays it. */
  @ReactMethod
  public void cast(String deviceId, String url, Promise promise) {
    // Queued on actionExecutor, so later control calls run after both actions below have been
    // sent.
    actionExecutor.execute(() -> {
      Device device = devices.get(deviceId);
      if (device == null) {
        promise.reject("DLNA_DEVICE_NOT_FOUND", "Unknown device: " + deviceId);
        return;
      }
      try {
        // The renderer's host picks which local address the proxy URL carries; the proxy server
        // opens here on the first cast.
        String streamUrl = proxyUrl(url, HttpUrl.get(device.controlUrl).host());
        if (!DlnaProxyService.isRunning()) {
          ContextCompat.startForegroundService(reactContext, new Intent(reactContext, DlnaProxyService.class));
        }
        // Set before the SOAP calls, so endSession on failure clears it along with the proxy and
        // service.
        castDevice = device;
        // The proxy URL is embedded as XML text, hence the escaping; metadata is sent empty.
        invoke(device, "SetAVTransportURI",
          "<CurrentURI>" + escapeXml(streamUrl) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        invoke(device, "Play", "<Speed>1</Speed>");
        promise.resolve(null);
      } catch (Exception e) {
        // A failure in either action ends the whole session.
        endSession();
        promise.reject("DLNA_ACTION_FAILED", e.getMessage(), e);
      }
    });
  }

  @ReactMethod
  public void play(Promise promise) {
    control("Play", "<Speed>1</Speed>", false, promise);
  }

  @ReactMethod
  public void pause(Promise promise) {
    control("Pause", "", false, promise);
  }

  @ReactMethod
  public void seek(double positionSeconds, Promise promise) {
    long seconds = (long) positionSeconds;
    // 3725.9 seconds becomes 3725 and then 01:02:05; hours are not capped at two digits, so 360000
    // gives 100:00:00.
    String target = String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    control("Seek", "<Unit>REL_TIME</Unit><Target>" + target + "</Target>", false, promise);
  }

  /** Stops the renderer and ends the session: the proxy closes and DlnaProxyService stops. */
  @ReactMethod
  public void stop(Promise promise) {
    control("Stop", "", true, promise);
  }

  @ReactMethod
  public void getPlaybackInfo(Promise promise) {
    // On the action thread, so it reports the state left by earlier queued actions;
    // queryPlaybackInfo sends its own actions through invoke with empty arguments.
    actionExecutor.execute(() -> {
      Device device = castDevice;
      if (device == null) {
        promise.reject("DLNA_NOT_CASTING", "Nothing is being cast");
        return;
      }
      UpnpResponseParser.PlaybackInfo info =
        UpnpResponseParser.queryPlaybackInfo(action -> invoke(device, action, ""));
      WritableMap result = Arguments.createMap();
      result.putDouble("positionSeconds", info.positionSeconds);
      result.putDouble("durationSeconds", info.durationSeconds);
      result.putString("transportState", info.transportState);
      result.putString("transportStatus", info.transportStatus);
      promise.resolve(result);
    });
  }

  /**
   * Reads castDevice inside the task, so a call queued after cast sees the device cast chose.
   */
  private void control(String action, String arguments, boolean endsSession, Promise promise) {
    actionExecutor.execute(() -> {
      Device device = castDevice;
      if (device == null) {
        promise.reject("DLNA_NOT_CASTING", "Nothing is being cast");
        return;
      }
      try {
        invoke(device, action, arguments);
        // With endsSession the session ends on success and on failure alike.
        if (endsSession) endSession();
        promise.resolve(null);
      } catch (Exception e) {
        if (endsSession) endSession();
        promise.reject("DLNA_ACTION_FAILED", e.getMessage(), e);
      }
    });
  }

  /** Posts one AVTransport SOAP action (instance 0) and returns the response body. */
  private String invoke(Device device, String action, String arguments) throws IOException {
    // arguments must already be XML; serviceType becomes the action element's namespace, and
    // InstanceID is always 0.
    String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
      + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
      + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
      + "<u:" + action + " xmlns:u=\"" + device.serviceType + "\"><InstanceID>0</InstanceID>" + arguments
      + "</u:" + action + "></s:Body></s:Envelope>";
    // UPnP expects the quoted "serviceType#action" in SOAPACTION.
    Request request = new Request.Builder()
      .url(device.controlUrl)
      .header("SOAPACTION", "\"" + device.serviceType + "#" + action + "\"")
      .post(RequestBody.create(envelope, MediaType.get("text/xml; charset=utf-8")))
      .build();
    try (Response response = client().newCall(request).execute()) {
      // The body is read before the status check, so a SOAP fault's errorDescription can go into
      // the exception message.
      String body = response.body().string();
      if (!response.isSuccessful()) {
        throw new IOException(action + " failed: HTTP " + response.code() + " "
          + UpnpResponseParser.extractTagValue(body, "errorDescription"));
      }
      return body;
    }
  }

  private static String escapeXml(String text) {
    // & is replaced first so the entities added after it are not escaped twice: a<b&c becomes
    // a&lt;b&amp;c.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * castDevice is cleared first, so queued controls reject; closing the server ends the accept
   * loop, while connections already being served finish on their pool threads.
   */
  private void endSession() {
    castDevice = null;
    reactContext.stopService(new Intent(reactContext, DlnaProxyService.class));
    closeProxy();
  }

  /** The proxy's URL for a stream, on this device's address toward the renderer. */
  private synchronized String proxyUrl(String url, String rendererHost) throws IOException {
    // Port 0 lets the system choose a free port; the server is reused by later casts until
    // closeProxy.
    if (proxyServer == null) {
      ServerSocket server = new ServerSocket(0);
      proxyServer = server;
      Thread thread = new Thread(() -> {
        // closeProxy makes accept throw, which ends this loop.
        while (!server.isClosed()) {
          try {
            Socket connection = server.accept();
            proxyExecutor.execute(() -> serve(connection));
          } catch (IOException e) {
            break;
          }
        }
      }, "DLNACastProxy");
      thread.setDaemon(true);
      thread.start();
    }
    InetAddress local;
    // Connecting a datagram socket sends nothing; it picks the local address routed to the renderer.
    try (DatagramSocket probe = new DatagramSocket()) {
      probe.connect(InetAddress.getByName(rendererHost), 9);
      local = probe.getLocalAddress();
    }
    // The URL is /stream on the proxy's port, with the original URL encoded as the url query
    // value.
    return new HttpUrl.Builder().scheme("http").host(local.getHostAddress()).port(proxyServer.getLocalPort())
      .addPathSegment("stream").addQueryParameter("url", url).build().toString();
  }

  private synchronized void closeProxy() {
    if (proxyServer != null) {
      try {
        proxyServer.close();
      } catch (IOException ignored) {
        // Already closed.
      }
      proxyServer = null;
    }
  }

  /**
   * Answers one renderer request for /stream?url=...: playlists come back with every entry routed
   * through the proxy, media with a leading PNG wrapper stripped by MediaStreamUtils.
   */
  private void serve(Socket connection) {
    // One request per connection; each reply carries Connection: close.
    try (Socket socket = connection) {
      InputStream input = socket.getInputStream();
      // A line such as "GET /stream?url=... HTTP/1.1" splits into method, target and version.
      String[] requestLine = readLine(input).split(" ");
      // Headers are read up to the blank line and dropped, so a Range request still gets the whole
      // body with 200.
      while (!readLine(input).isEmpty()) {
        // Request headers are not needed.
      }
      OutputStream output = new BufferedOutputStream(socket.getOutputStream());
      // A placeholder host lets HttpUrl parse the bare target; only the url parameter is looked
      // at, and without it the reply is 404.
      HttpUrl target = requestLine.length < 2 ? null : HttpUrl.parse("http://proxy" + requestLine[1]);
      String url = target == null ? null : target.queryParameter("url");
      if (url == null) {
        writeHead(output, "404 Not Found", null, 0);
        output.flush();
        return;
      }
      // HEAD gets the same status and headers but no body.
      boolean head = "HEAD".equals(requestLine[0]);
      // Built from the address and port the renderer reached, so rewritten playlist entries lead
      // back to this proxy.
      HttpUrl base = new HttpUrl.Builder().scheme("http").host(socket.getLocalAddress().getHostAddress())
        .port(socket.getLocalPort()).addPathSegment("stream").build();
      // The shared client, not client(), so the 10-second call limit does not cut long streams
      // short.
      try (Response response = HttpClientProvider.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
        ResponseBody body = response.body();
        String type = response.header("Content-Type", "application/octet-stream");
        if (!response.isSuccessful()) {
          // An upstream error status is passed through with no body.
          writeHead(output, response.code() + " " + response.message(), null, 0);
        } else if (type.toLowerCase(Locale.ROOT).contains("mpegurl")
          || response.request().url().encodedPath().endsWith(".m3u8")) {
          byte[] playlist = rewritePlaylist(body.string(), response.request().url(), base)
            .getBytes(StandardCharsets.UTF_8);
          writeHead(output, "200 OK", "application/vnd.apple.mpegurl", playlist.length);
          if (!head) output.write(playlist);
        } else {
          // A wrapped stream is announced as an image; what goes out is the media inside.
          if (type.startsWith("image/")) type = "application/octet-stream";
          // contentLength is -1 when the upstream length is unknown.
          long length = body.contentLength();
          // A 2 MiB segment is buffered and stripped; a 20 MiB file or an open-ended body is
          // streamed with no Content-Length, ended by closing the connection.
          if (length >= 0 && length <= MAX_BUFFERED_BYTES) {
            byte[] media = MediaStreamUtils.skipLeadingJunk(body.bytes());
            writeHead(output, "200 OK", type, media.length);
            if (!head) output.write(media);
          } else {
            writeHead(output, "200 OK", type, -1);
            if (!head) MediaStreamUtils.copyStreamSkippingHeader(body.byteStream(), output);
          }
        }
      }
      // Sends what is still buffered before the socket closes.
      output.flush();
    } catch (Exception e) {
      // Any failure, including a renderer hanging up mid-copy, is only logged; the socket still
      // closes.
      Log.w(TAG, "Proxy request failed", e);
    }
  }

  /** Routes each playlist entry and URI="..." attribute through the proxy, resolved against source. */
  private static String rewritePlaylist(String playlist, HttpUrl source, HttpUrl base) {
    StringBuilder out = new StringBuilder();
    // Every line ends with \n in the output, whatever the input used.
    for (String line : playlist.split("\\r?\\n")) {
      String trimmed = line.trim();
      // A non-empty line that is not a tag is a URI and is replaced whole; blank lines pass
      // through unchanged.
      if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
        line = proxied(trimmed, source, base);
      } else if (trimmed.startsWith("#")) {
        Matcher attribute = URI_ATTRIBUTE.matcher(line);
        StringBuffer rewritten = new StringBuffer();
        while (attribute.find()) {
          // quoteReplacement keeps any $ or \ in the proxied URL from being read as group
          // references.
          attribute.appendReplacement(rewritten,
            Matcher.quoteReplacement("URI=\"" + proxied(attribute.group(1), source, base) + "\""));
        }
        line = attribute.appendTail(rewritten).toString();
      }
      out.append(line).append('\n');
    }
    return out.toString();
  }

  private static String proxied(String reference, HttpUrl source, HttpUrl base) {
    // With source .../hls/index.m3u8, seg1.ts resolves to .../hls/seg1.ts; a reference that cannot
    // resolve is kept as it was.
    HttpUrl resolved = source.resolve(reference);
    return resolved == null ? reference : base.newBuilder().addQueryParameter("url", resolved.toString()).build().toString();
  }

  private static String readLine(InputStream input) throws IOException {
    StringBuilder line = new StringBuilder();
    int read;
    // Reads byte by byte and drops CR; at end of stream it returns what it has, an empty string
    // once nothing is left, which ends the header loop.
    while ((read = input.read()) != -1 && read != '\n') {
      if (read != '\r') line.append((char) read);
    }
    return line.toString();
  }

  private static void writeHead(OutputStream output, String status, String contentType, long length)
    throws IOException {
    // With no Content-Length the renderer reads until the connection closes.
    String head = "HTTP/1.1 " + status + "\r\n"
      + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
      + (length < 0 ? "" : "Content-Length: " + length + "\r\n")
      + "Connection: close\r\n\r\n";
    output.write(head.getBytes(StandardCharsets.ISO_8859_1));
  }

  @Override
  public void invalidate() {
    // Called when the React instance goes away: the listener closes, any session ends, and
    // shutdownNow interrupts running tasks while queued ones never run.
    stopDiscovery();
    if (castDevice != null) endSession();
    discoveryExecutor.shutdownNow();
    actionExecutor.shutdownNow();
    proxyExecutor.shutdownNow();
    super.invalidate();
  }
}
