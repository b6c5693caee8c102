/*
 * Exercises the RuleHttp module's request and cancel against handlers on a LocalServer. Each
 * request is keyed by an id string and resolves with a map of status, final url, content type and
 * text. It rejects with a RULE_ code when the response is media or too large, when the url cannot
 * be requested, or when the call is cancelled. The /slow handler blocks on a latch that only
 * teardown counts down, so the cancel test can act while the call is still open.
 */
package com.normelia.bdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.LocalServer.await;
import static testsupport.LocalServer.reply;

import android.util.Base64;
import com.facebook.react.bridge.JavaOnlyMap;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.AppRun;
import testsupport.JsPromise;
import testsupport.LocalServer;

/** RuleHttp request / cancel against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RuleHttpTest {
    /**
     * /slow waits on this latch for up to 5 s. stopServer counts it down so a blocked handler
     * thread finishes before the server closes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private LocalServer server;
    private RuleHttpModule rules;

    @Before
    public void startApp() throws Exception {
        // /big sends 8 MiB plus one byte and /clip declares Video/MP4 in mixed case. The module
        // refuses both, so the media check matches regardless of letter case.
        server = new LocalServer()
            .handle("/page", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<p>héllo</p>".getBytes(StandardCharsets.UTF_8), false))
            .handle("/echo", exchange -> reply(exchange, 200, "application/octet-stream", exchange.getRequestBody().readAllBytes(), false))
            .handle("/missing", exchange -> reply(exchange, 404, "text/plain", "gone".getBytes(StandardCharsets.UTF_8), false))
            .handle("/clip", exchange -> reply(exchange, 200, "Video/MP4", new byte[] {0, 0, 0, 24}, false))
            .handle("/big", exchange -> reply(exchange, 200, "text/plain", new byte[8 * 1024 * 1024 + 1], true))
            .handle("/slow", exchange -> {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                reply(exchange, 200, "text/plain", "late".getBytes(StandardCharsets.UTF_8), false);
            });
        AppRun.start();
        rules = AppRun.module("RuleHttp");
    }

    @After
    public void stopServer() {
        release.countDown();
        server.close();
    }

    /**
     * The varargs alternate keys and values for JavaOnlyMap.of, for example "url", u, "method",
     * "POST".
     */
    private JsPromise request(String id, Object... options) {
        JsPromise promise = new JsPromise();
        rules.request(id, JavaOnlyMap.of(options), promise);
        return promise;
    }

    @Test
    public void getReturnsTheTextAndPostSendsTextInTheContentTypeCharsetOrBase64Bytes() throws Exception {
        // A plain GET decodes the body with the charset from its content type, UTF-8 here, so the
        // accented character survives.
        JsPromise page = await(request("1", "url", server.url("/page")));
        assertEquals(200, page.map().getInt("status"));
        assertEquals(server.url("/page"), page.map().getString("url"));
        assertEquals("text/html; charset=utf-8", page.map().getString("contentType"));
        assertEquals("<p>héllo</p>", page.map().getString("text"));

        Charset gbk = Charset.forName("GBK");
        // The text body is encoded in the charset named by the lower-case content-type header, GBK
        // here. /echo returns those bytes and responseBase64 asks for them as Base64, so the
        // result equals the Base64 of the GBK bytes.
        JsPromise text = await(request("2", "url", server.url("/echo"), "method", "POST",
            "headers", JavaOnlyMap.of("content-type", "text/plain; charset=GBK"), "body", "中文", "responseBase64", true));
        assertEquals(Base64.encodeToString("中文".getBytes(gbk), Base64.NO_WRAP), text.map().getString("text"));

        // bodyBase64 sends raw bytes. 0xfe and 0xff never occur in UTF-8, so any trip through text
        // would alter them.
        byte[] bytes = {0, 1, (byte) 0xfe, (byte) 0xff};
        JsPromise binary = await(request("3", "url", server.url("/echo"), "method", "POST",
            "headers", JavaOnlyMap.of("Content-Type", "application/octet-stream"),
            "bodyBase64", Base64.encodeToString(bytes, Base64.NO_WRAP), "responseBase64", true));
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), binary.map().getString("text"));
    }

    @Test
    public void httpErrorsAreDataWhileMediaAndOversizedBodiesAreRefused() {
        JsPromise missing = await(request("1", "url", server.url("/missing")));
        // A 404 resolves rather than rejects, carrying the status and no text key.
        assertTrue(missing.resolved());
        assertEquals(404, missing.map().getInt("status"));
        assertFalse("an error status carries no text", missing.map().hasKey("text"));

        assertEquals("RULE_RESPONSE_MEDIA", await(request("2", "url", server.url("/clip"))).code);
        assertEquals("RULE_RESPONSE_TOO_LARGE", await(request("3", "url", server.url("/big"))).code);
        // A string that is not a url rejects as a failed request rather than with an HTTP status.
        assertEquals("RULE_REQUEST_FAILED", await(request("4", "url", "not a url")).code);
    }

    @Test
    public void cancelRejectsTheCallInFlight() throws Exception {
        JsPromise slow = request("slow", "url", server.url("/slow"));
        // Gives the request time to reach /slow and block there, so the settled check really sees
        // a call in flight.
        Thread.sleep(200);
        assertFalse(slow.settled);
        rules.cancel("slow");
        assertEquals("RULE_REQUEST_CANCELLED", await(slow).code);
    }
}
