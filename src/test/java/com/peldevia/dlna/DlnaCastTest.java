/*
 * Runs DLNACastModule against a media renderer that the test keeps on 127.0.0.1. Renderer answers
 * SSDP M-SEARCH on a UDP socket, serves its description and media over HTTP, and records the
 * AVTransport SOAP actions it receives. Setup points the module's saved SSDP address and port at
 * that socket before the app starts. The tests then discover and cast, which starts
 * DlnaProxyService. The renderer's Play fetches the URI it was given, so played holds the bytes
 * the module delivers, which the tests compare with the data that followed the PNG prefix. The
 * module answers on other threads, so every call is polled with await.
 */
package com.peldevia.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.facebook.react.bridge.JsSide;
import com.facebook.react.bridge.ReadableArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import testsupport.AppRun;
import testsupport.JsPromise;

/** Casting from the app's start to a renderer the test runs on 127.0.0.1 (SSDP responder and UPnP HTTP server). */
@RunWith(RobolectricTestRunner.class)
public class DlnaCastTest {
    /**
     * Prefix that the tests put in front of media data; the tests expect the module to hand the
     * renderer only the data that follows it.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    /**
     * Builds 188 * packets bytes where each 188-byte block starts with 0x47 and every other byte
     * is i % 7. For example, packets = 4 gives 752 bytes with 0x47 at offsets 0, 188, 376 and 564.
     */
    static byte[] transportStream(int packets) {
        byte[] ts = new byte[188 * packets];
        for (int i = 0; i < ts.length; i++) ts[i] = (byte) (i % 188 == 0 ? 0x47 : i % 7);
        return ts;
    }

    /**
     * Joins the arrays in the order given.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** A media renderer: answers M-SEARCH, serves its description and media, and keeps AVTransport state. */
    static final class Renderer {
        /**
         * Bound to port 0 so the system picks a free port; url() reads it back.
         */
        final HttpServer http;
        final DatagramSocket ssdp;
        final Thread responder;
        /**
         * Path to response body; the tests add media here before casting.
         */
        final Map<String, byte[]> files = new HashMap<>();
        final OkHttpClient fetcher = new OkHttpClient();
        /**
         * Written by HTTP handler threads and read by the test thread, hence volatile.
         */
        volatile String uri;
        volatile String playlist;
        volatile byte[] played;
        volatile String state = "NO_MEDIA_PRESENT";
        volatile String position = "00:00:00";

        Renderer() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", this::serveFile);
            http.createContext("/upnp/control/AVTransport1", this::control);
            http.start();
            // The AVTransport controlURL has no leading slash, so it reaches the
            // /upnp/control/AVTransport1 context only when resolved as a relative reference
            // against the description URL.
            files.put("/description.xml", ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<friendlyName>Test Renderer</friendlyName><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
                + "<controlURL>/upnp/control/RenderingControl1</controlURL></service>"
                + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                + "<controlURL>upnp/control/AVTransport1</controlURL></service>"
                + "</serviceList></device></root>").getBytes(StandardCharsets.UTF_8));
            // Created unbound because setReuseAddress must come before bind.
            ssdp = new DatagramSocket(null);
            ssdp.setReuseAddress(true);
            ssdp.bind(new InetSocketAddress("127.0.0.1", 0));
            // Answers every datagram that begins with M-SEARCH by sending a 200 OK for renderer-1
            // back to the sender. The IOException raised when the socket closes ends the thread.
            responder = new Thread(() -> {
                byte[] buffer = new byte[2048];
                while (!ssdp.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        ssdp.receive(packet);
                        if (new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
                            byte[] reply = ssdpMessage("HTTP/1.1 200 OK", "renderer-1", null);
                            ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                        }
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            responder.setDaemon(true);
            responder.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        /**
         * Builds an SSDP message whose LOCATION is the description URL and whose USN names uuid
         * with the AVTransport service type. The NTS line is left out when nts is null, and the
         * message ends with the blank line that closes the headers.
         */
        byte[] ssdpMessage(String startLine, String uuid, String nts) {
            return (startLine + "\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + url("/description.xml")
                + (nts == null ? "" : "\r\nNTS: " + nts)
                + "\r\nUSN: uuid:" + uuid + "::urn:schemas-upnp-org:service:AVTransport:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        }

        /** Files are sent with their length, or chunked when their path says so. */
        void serveFile(HttpExchange exchange) throws IOException {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "image/png");
                // A length of 0 makes HttpServer use chunked encoding, which the playlist test
                // uses for chunked-seg1.png.
                exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().contains("chunked") ? 0 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        }

        /**
         * A synchronous OkHttp GET that returns the whole body.
         */
        byte[] fetch(String url) throws IOException {
            try (Response response = fetcher.newCall(new Request.Builder().url(url).build()).execute()) {
                return response.body().bytes();
            }
        }

        void control(HttpExchange exchange) throws IOException {
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
            // Takes the action name after '#' and drops quotes, so
            // "urn:schemas-upnp-org:service:AVTransport:1#Play" gives Play.
            String action = soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "");
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = "";
            switch (action) {
                case "SetAVTransportURI":
                    // The URI arrives XML-escaped in the SOAP body, so &amp; is turned back into &
                    // before it is fetched.
                    uri = UpnpResponseParser.extractTagValue(request, "CurrentURI").replace("&amp;", "&");
                    state = "STOPPED";
                    break;
                case "Play":
                    // Fetches what it was given, and a playlist's entries, as a renderer does.
                    byte[] media = fetch(uri);
                    if (new String(media, StandardCharsets.UTF_8).startsWith("#EXTM3U")) {
                        playlist = new String(media, StandardCharsets.UTF_8);
                        ByteArrayOutputStream entries = new ByteArrayOutputStream();
                        // Only lines that do not start with # are fetched and joined, so the
                        // EXT-X-MAP init URI is not fetched.
                        for (String line : playlist.split("\n")) {
                            if (!line.startsWith("#")) entries.write(fetch(line));
                        }
                        media = entries.toByteArray();
                    }
                    played = media;
                    state = "PLAYING";
                    break;
                case "Pause":
                    state = "PAUSED_PLAYBACK";
                    break;
                case "Stop":
                    state = "STOPPED";
                    break;
                case "Seek":
                    // Target is stored as sent; the test checks the time text the module produced.
                    position = UpnpResponseParser.extractTagValue(request, "Target");
                    break;
                case "GetPositionInfo":
                    // TrackDuration is fixed at ten minutes, which the module reports as 600
                    // seconds.
                    reply = "<RelTime>" + position + "</RelTime><TrackDuration>00:10:00</TrackDuration>";
                    break;
                case "GetTransportInfo":
                    reply = "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus>";
                    break;
                default:
                    break;
            }
            // Each action gets a matching <u:ActionResponse> envelope, with the reply elements
            // inside it.
            byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" + reply + "</u:" + action
                + "Response></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }

        /** The socket's port is free once the thread blocked in receive has left. */
        void stopAnswering() throws InterruptedException {
            ssdp.close();
            responder.join(2000);
        }

        void close() throws InterruptedException {
            // HttpServer.stop throws IllegalStateException when the server was already stopped,
            // which is caught here.
            stopAnswering();
            try {
                http.stop(0);
            } catch (IllegalStateException stoppedAlready) {
                // The unreachable-renderer test stops it first.
            }
        }
    }

    private Renderer renderer;
    private DLNACastModule cast;

    @Before
    public void startAppAndRenderer() throws IOException {
        // The renderer comes first so its SSDP port is known when the preferences are written.
        renderer = new Renderer();
        // commit writes synchronously, so the address and port are saved before AppRun.start
        // creates the module.
        RuntimeEnvironment.getApplication().getSharedPreferences(DLNACastModule.PREFERENCES_NAME, 0).edit()
            .putString(DLNACastModule.KEY_SSDP_ADDRESS, "127.0.0.1")
            .putInt(DLNACastModule.KEY_SSDP_PORT, renderer.ssdp.getLocalPort())
            .commit();
        AppRun.start();
        cast = AppRun.module("DLNACast");
    }

    @After
    public void stopAll() throws InterruptedException {
        AppRun.host().destroy();
        renderer.close();
    }

    /**
     * Polls every 50 ms up to 200 times, about ten seconds.
     */
    static JsPromise await(JsPromise promise) throws InterruptedException {
        for (int i = 0; i < 200 && !promise.settled; i++) Thread.sleep(50);
        assertTrue("settled in time", promise.settled);
        return promise;
    }

    /**
     * Runs a search for timeoutMs and returns the devices the promise resolved with.
     */
    private ReadableArray discover(int timeoutMs) throws InterruptedException {
        JsPromise found = new JsPromise();
        cast.discoverDevices(timeoutMs, found);
        assertTrue(found.toString(), await(found).resolved());
        return (ReadableArray) found.value;
    }

    /**
     * Unlike the ads test's call, this one waits for the promise to settle.
     */
    private JsPromise call(Consumer<JsPromise> method) throws InterruptedException {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        return await(promise);
    }

    @Test
    public void discoversCastsControlsAndStopsARenderer() throws Exception {
        ReadableArray devices = discover(500);
        assertEquals(1, devices.size());
        assertEquals("renderer-1", devices.getMap(0).getString("id"));
        assertEquals("Test Renderer", devices.getMap(0).getString("name"));

        byte[] ts = transportStream(4);
        // PNG prefix, then 300 zero bytes, then 4 packets; the played bytes must equal the packets
        // alone.
        renderer.files.put("/media/clip.png", concat(PNG, new byte[300], ts));
        assertTrue(call(p -> cast.cast("renderer-1", renderer.url("/media/clip.png"), p)).resolved());
        Application app = RuntimeEnvironment.getApplication();
        // The cast asked to start DlnaProxyService, which Robolectric does not run itself, so the
        // test creates it and runs startCommand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DlnaProxyService.class.getName(), started.getComponent().getClassName());
        ServiceController<DlnaProxyService> service = Robolectric.buildService(DlnaProxyService.class, started).create().startCommand(0, 1);
        assertTrue(DlnaProxyService.isRunning());
        assertTrue(shadowOf(service.get()).getLastForegroundNotification().getSmallIcon() != null);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The renderer was given the proxy's /stream URL with the original in url, not the media
        // URL itself.
        assertTrue(renderer.uri, renderer.uri.matches("http://127\\.0\\.0\\.1:\\d+/stream\\?url=.*"));
        assertArrayEquals("the renderer got the media without its PNG wrapper", ts, renderer.played);
        assertEquals("PLAYING", renderer.state);

        assertTrue(call(cast::pause).resolved());
        assertEquals("PAUSED_PLAYBACK", renderer.state);
        // 3725.6 s is sent as 01:02:05, with the fraction dropped (3725 = 3600 + 2 * 60 + 5), and
        // it reads back as 3725.0.
        assertTrue(call(p -> cast.seek(3725.6, p)).resolved());
        assertEquals("01:02:05", renderer.position);
        assertTrue(call(cast::play).resolved());
        JsPromise info = call(cast::getPlaybackInfo);
        assertEquals(3725.0, info.map().getDouble("positionSeconds"), 0.0);
        assertEquals(600.0, info.map().getDouble("durationSeconds"), 0.0);
        assertEquals("PLAYING", info.map().getString("transportState"));
        assertEquals("OK", info.map().getString("transportStatus"));

        assertTrue(call(cast::stop).resolved());
        assertEquals("STOPPED", renderer.state);
        // Stop asks for the proxy service to stop; destroying it ends isRunning and releases the
        // wake lock.
        assertEquals(DlnaProxyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(!DlnaProxyService.isRunning() && !ShadowPowerManager.getLatestWakeLock().isHeld());
        // After stop there is no cast left to pause.
        assertEquals("DLNA_NOT_CASTING", call(cast::pause).code);
    }

    @Test
    public void playlistEntriesGoThroughTheProxyAndStreamUnwrapped() throws Exception {
        discover(500);
        byte[] ts = transportStream(3);
        // The playlist's EXT-X-MAP and segment entries are relative; the segment's path contains
        // "chunked", so it is served chunked.
        renderer.files.put("/hls/index.m3u8", ("#EXTM3U\n#EXT-X-MAP:URI=\"init.png\"\n#EXTINF:4.0,\nchunked-seg1.png\n#EXT-X-ENDLIST\n")
            .getBytes(StandardCharsets.UTF_8));
        renderer.files.put("/hls/chunked-seg1.png", concat(PNG, new byte[1000], ts));
        assertTrue(call(p -> cast.cast("renderer-1", renderer.url("/hls/index.m3u8"), p)).resolved());

        // The proxy's base URL is the part of the cast URI before the query.
        String proxy = renderer.uri.substring(0, renderer.uri.indexOf('?'));
        String[] lines = renderer.playlist.split("\n");
        // Both the EXT-X-MAP URI and the segment line point at the proxy, and their url parameter
        // holds the entry resolved against the playlist's location.
        assertTrue(lines[1], lines[1].startsWith("#EXT-X-MAP:URI=\"" + proxy + "?url="));
        assertEquals(renderer.url("/hls/init.png"), HttpUrl.get(lines[1].split("\"")[1]).queryParameter("url"));
        assertEquals(renderer.url("/hls/chunked-seg1.png"), HttpUrl.get(lines[3]).queryParameter("url"));
        assertArrayEquals("a chunked segment is streamed with its wrapper stripped", ts, renderer.played);
    }

    @Test
    public void announcedRenderersAppearAndSilentOnesDropOut() throws Exception {
        assertEquals(1, discover(500).size());
        int port = renderer.ssdp.getLocalPort();
        // The responder is closed first, so it neither takes nor answers the NOTIFY datagrams sent
        // to that port.
        renderer.stopAnswering();
        try (DatagramSocket announcer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // A byebye for renderer-2, then an alive for it; the second change event lists two
            // devices, renderer-1 and renderer-2.
            byte[] byebye = renderer.ssdpMessage("NOTIFY * HTTP/1.1", "renderer-2", "ssdp:byebye");
            announcer.send(new DatagramPacket(byebye, byebye.length, InetAddress.getByName("127.0.0.1"), port));
            byte[] alive = renderer.ssdpMessage("NOTIFY * HTTP/1.1", "renderer-2", "ssdp:alive");
            announcer.send(new DatagramPacket(alive, alive.length, InetAddress.getByName("127.0.0.1"), port));
        }
        JsSide js = AppRun.context().getJsSide();
        // Waits up to 100 rounds of 50 ms for the second DLNADevicesChanged event.
        for (int i = 0; i < 100 && js.events("DLNADevicesChanged").size() < 2; i++) Thread.sleep(50);
        List<JsSide.Event> changes = js.events("DLNADevicesChanged");
        assertEquals(2, changes.get(1).map().getArray("devices").size());

        // With no responder, the search finds nothing, and the last change event reports an empty
        // list, so the devices found before have been dropped.
        assertEquals("nobody answers the next search", 0, discover(300).size());
        changes = js.events("DLNADevicesChanged");
        assertEquals(0, changes.get(changes.size() - 1).map().getArray("devices").size());
    }

    @Test
    public void unknownAndUnreachableRenderersReject() throws Exception {
        // Before any discovery the id is unknown and the cast rejects with DLNA_DEVICE_NOT_FOUND.
        assertEquals("DLNA_DEVICE_NOT_FOUND", call(p -> cast.cast("nobody", renderer.url("/media/clip.png"), p)).code);
        discover(500);
        // The HTTP server stops after discovery, so the SOAP calls fail with DLNA_ACTION_FAILED.
        // The proxy service is stopped again, nothing is casting, and SetAVTransportURI never
        // reached the renderer.
        renderer.http.stop(0);
        JsPromise failed = call(p -> cast.cast("renderer-1", renderer.url("/media/clip.png"), p));
        assertEquals("DLNA_ACTION_FAILED", failed.code);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(DlnaProxyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("DLNA_NOT_CASTING", call(cast::getPlaybackInfo).code);
        assertNull(renderer.uri);
    }
}
