/*
 * Drives DownloadEngineModule the way JS does, against an HttpServer on a loopback port. Tests add
 * tasks and wait for the engine's planRequest events, then answer them with submitPlan. Progress,
 * completion and failure come back as DownloadEngineEvent payloads, which await polls for while
 * idling the main looper. /file sends half of FILE, then holds the rest behind gate unless a Range
 * is given, so a test can catch a download midway. Every request is logged in requests so tests
 * can check order, ranges and headers. Each test starts the engine through startWithPlanner, and
 * the foreground service is built from the intent the engine starts.
 */
package com.normelia.bdx.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import com.facebook.react.bridge.JsSide;
import com.facebook.react.bridge.Promise;
import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kotlin.Unit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import testsupport.AppRun;
import testsupport.JsPromise;

/** The download engine as JS drives it, against an HTTP server on 127.0.0.1 that the test runs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    /**
     * 96 KiB, half of FILE. An unranged /file answer pauses here until gate opens, and the pause
     * test waits for this many downloaded bytes.
     */
    private static final int HALF = 96 * 1024;
    /**
     * 192 KiB filled from a fixed seed, so every run downloads identical content.
     */
    private static final byte[] FILE = new byte[2 * HALF];
    /**
     * Joined in order, these make up the expected stream file; the separators make a wrong order
     * visible in the output.
     */
    private static final String[] SEGMENTS = {"segment zero|", "segment one|", "segment two"};

    static {
        new Random(7).nextBytes(FILE);
    }

    /**
     * Written by server threads and read by the test thread, so a copy-on-write list is used.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** /file sends its first half, then waits for this gate unless asked for a range. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    /**
     * The loopback address plus the port chosen when binding to port 0.
     */
    private String base;
    private DownloadEngineModule engine;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the OS pick a free port. The cached pool lets a gated /file response block
        // without holding up /seg requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/file", this::file);
        server.createContext("/seg/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // The segment index is the path after the five characters of "/seg/", so /seg/2 gives
            // index 2 and the third text.
            send(exchange, 200, SEGMENTS[Integer.parseInt(exchange.getRequestURI().getPath().substring(5))].getBytes(), 0, -1);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppRun.start();
        engine = AppRun.module("DownloadEngine");
    }

    @After
    public void stop() {
        // Opens the gate so a /file handler still waiting finishes before the server stops.
        gate.countDown();
        server.stop(0);
    }

    /**
     * Logs each request as path, Range and Referer, writing null for an absent header. A fresh
     * request with a referer looks like "/file null <referer>", and a resume looks like "/file
     * bytes=98304- null".
     */
    private void file(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add("/file " + range + " " + exchange.getRequestHeaders().getFirst("Referer"));
        if (range != null) {
            // "bytes=N-" yields N from the seventh character up to, but not including, the
            // trailing dash. The answer is 206 with FILE from N onward.
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            send(exchange, 206, FILE, from, -1);
            return;
        }
        try {
            // Without a range, the first HALF bytes go out at once and the rest waits on gate.
            send(exchange, 200, FILE, 0, HALF);
        } catch (IOException closed) {
            // The engine paused and hung up.
        }
    }

    /** Sends body[from..]; with gateAt >= 0 the bytes from gateAt on wait for the gate. */
    private void send(HttpExchange exchange, int code, byte[] body, int from, int gateAt) throws IOException {
        // The declared length is what remains after from, so a ranged answer is a complete body of
        // that size.
        exchange.sendResponseHeaders(code, body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            if (gateAt < 0) {
                out.write(body, from, body.length - from);
                return;
            }
            // Flushes the part before gateAt so the client receives it while the handler blocks on
            // gate.
            out.write(body, from, gateAt - from);
            out.flush();
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then still sends the rest.
                Thread.currentThread().interrupt();
            }
            out.write(body, gateAt, body.length - gateAt);
        }
    }

    /**
     * Hands a fresh JsPromise to a call written as p -> engine.x(..., p) and returns it in
     * whatever state the call left it.
     */
    private static JsPromise call(Consumer<Promise> method) {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        return promise;
    }

    /**
     * Fails unless the promise resolved, then parses a String value as JSON. Any other value gives
     * null, which callers needing only success ignore.
     */
    private static JSONObject resolved(Consumer<Promise> method) throws Exception {
        JsPromise promise = call(method);
        assertTrue(promise.toString(), promise.resolved());
        return promise.value instanceof String ? new JSONObject((String) promise.value) : null;
    }

    /**
     * getSnapshot must have resolved by the time the call returns, since resolved asserts it
     * immediately.
     */
    private JSONObject snapshot() throws Exception {
        return resolved(engine::getSnapshot);
    }

    /**
     * Linear search of the snapshot's tasks by id; null when no task has it, as after remove.
     */
    private static JSONObject task(JSONObject snapshot, String id) throws Exception {
        JSONArray tasks = snapshot.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getString("id").equals(id)) return tasks.getJSONObject(i);
        }
        return null;
    }

    /**
     * Keeps the DownloadEngineEvent events whose type matches and, unless id is null, whose id
     * matches, in the order JS received them.
     */
    private static List<JsSide.Event> events(String type, String id) {
        List<JsSide.Event> found = new ArrayList<>();
        for (JsSide.Event event : AppRun.context().getJsSide().events("DownloadEngineEvent")) {
            if (event.map().getString("type").equals(type) && (id == null || id.equals(event.map().getString("id")))) found.add(event);
        }
        return found;
    }

    /** Runs the main looper until JS got this event, at most 10 s. */
    private static JSONObject await(String type, String id) throws Exception {
        // Each round idles the main looper, then sleeps 10 ms, for at most 1000 rounds. The final
        // idle flushes follow-up work, and the first match's payload string is parsed.
        for (int waited = 0; events(type, id).isEmpty(); waited++) {
            assertTrue("no " + type + " event for " + id, waited < 1000);
            AppRun.idle();
            Thread.sleep(10);
        }
        AppRun.idle();
        return new JSONObject(events(type, id).get(0).map().getString("payload"));
    }

    /**
     * Idles first so the engine's request to start the service is queued. The service is then
     * created and started from that exact intent.
     */
    private ServiceController<EngineForegroundService> startedService() {
        AppRun.idle();
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EngineForegroundService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(EngineForegroundService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Starts the engine with a maxConcurrent of 2, so the first test's two tasks can run together,
     * and then marks the planner ready.
     */
    private void startWithPlanner() throws Exception {
        assertTrue(resolved(p -> engine.start("{\"maxConcurrent\":2}", p)).getBoolean("enabled"));
        resolved(p -> engine.setPlannerReady(true, p));
    }

    @Test
    public void downloadsAFileAndASegmentedStreamWhileTheServiceKeepsThemAlive() throws Exception {
        startWithPlanner();
        resolved(p -> engine.addTasks("[{\"id\":\"movie\",\"title\":\"Movie\"},{\"id\":\"show\",\"meta\":{\"episode\":1}}]", p));
        // Each added task raises its own planRequest carrying its id and its meta.
        assertEquals("movie", await("planRequest", "movie").getString("id"));
        assertEquals(1, await("planRequest", "show").getJSONObject("meta").getInt("episode"));

        // A url plan downloads one file and sends the plan's headers with it. The third argument's
        // fields show up in the task's meta, as the show's quality does in its completed payload.
        resolved(p -> engine.submitPlan("movie", "{\"url\":\"" + base + "/file\",\"headers\":{\"Referer\":\"https://site.example/\"}}", "{}", p));
        // A segments plan fetches the urls in order and writes them into one file.
        resolved(p -> engine.submitPlan("show", "{\"segments\":[\"" + base + "/seg/0\",\"" + base + "/seg/1\",\"" + base + "/seg/2\"]}",
            "{\"quality\":\"720p\"}", p));
        ServiceController<EngineForegroundService> service = startedService();
        // The engine's foreground notification uses id 9312, the same id DownloadServiceTest
        // reads.
        assertEquals(9312, shadowOf(service.get()).getLastForegroundNotificationId());

        // The show completes while the movie is still held at the gate, so the service must not
        // have stopped itself yet.
        JSONObject show = await("completed", "show");
        assertEquals("720p", show.getJSONObject("meta").getString("quality"));
        assertEquals(String.join("", SEGMENTS), new String(Files.readAllBytes(Paths.get(show.getString("file")))));
        // Each segment was requested once, in list order.
        assertEquals(List.of("/seg/0", "/seg/1", "/seg/2"), requests.stream().filter(r -> r.startsWith("/seg/")).collect(Collectors.toList()));
        assertFalse("the movie still downloads", shadowOf(service.get()).isStoppedBySelf());

        // Releasing the gate lets /file send its second half.
        gate.countDown();
        JSONObject movie = await("completed", "movie");
        assertArrayEquals(FILE, Files.readAllBytes(Paths.get(movie.getString("file"))));
        assertEquals(FILE.length, movie.getLong("totalBytes"));
        // The first /file request had no Range header and carried the plan's Referer.
        assertTrue(requests.toString(), requests.contains("/file null https://site.example/"));
        assertFalse(events("progress", "movie").isEmpty());
        // Progress events carry a force flag; the show's first one has it false.
        assertFalse(events("progress", "show").get(0).map().getBoolean("force"));
        assertEquals("completed", task(snapshot(), "movie").getString("status"));
        AppRun.idle();
        // With no task left, the service stops itself and leaves the foreground. The idle above
        // lets that stop run first.
        assertTrue("the queue is empty", shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void pausingKeepsThePartialFileAndResumingContinuesIt() throws Exception {
        startWithPlanner();
        resolved(p -> engine.addTasks("[{\"id\":\"movie\"}]", p));
        resolved(p -> engine.submitPlan("movie", "{\"url\":\"" + base + "/file\"}", "{}", p));
        ServiceController<EngineForegroundService> service = startedService();
        // Polls the snapshot until the first half has arrived; /file then blocks on gate.
        for (int waited = 0; task(snapshot(), "movie").getLong("downloadedBytes") < HALF; waited++) {
            assertTrue(waited < 1000);
            Thread.sleep(10);
        }

        // Out of dataSync time, the service stops and a user-initiated job carries on (API 34+).
        service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        AppRun.idle();
        // The idle above lets the engine react to the timeout before the pending jobs are read.
        JobInfo job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertTrue(job.isUserInitiated());
        assertEquals(EngineJobService.class.getName(), job.getService().getClassName());

        // Pausing while the server still holds the rest leaves exactly the HALF bytes received in
        // the file on disk.
        resolved(p -> engine.pause("[\"movie\"]", p));
        JSONObject paused = task(snapshot(), "movie");
        assertEquals("paused", paused.getString("status"));
        assertEquals(HALF, Files.size(Paths.get(paused.getString("file"))));
        // Opening the gate lets the old handler finish or fail on the closed connection before
        // resume requests again.
        gate.countDown();

        resolved(p -> engine.resume("[\"movie\"]", p));
        JSONObject movie = await("completed", "movie");
        // The last request resumes from byte 98304 through a Range header and sends no Referer,
        // since this plan set none.
        assertEquals("/file bytes=" + HALF + "- null", requests.get(requests.size() - 1));
        assertArrayEquals(FILE, Files.readAllBytes(Paths.get(movie.getString("file"))));
    }

    @Test
    public void plannerAnswersTheTaskListAndItsEditsBehave() throws Exception {
        startWithPlanner();
        // Gives a two keys in its meta so updateMeta can later be checked to delete one and keep
        // the other.
        resolved(p -> engine.addTasks("[{\"id\":\"a\",\"meta\":{\"keep\":1,\"drop\":2}},{\"id\":\"b\"},{\"id\":\"c\"}]", p));

        // A deferred task is not asked about again when other tasks are added. A later
        // setPlannerReady(true) asks for it once more.
        resolved(p -> engine.deferPlan("a", p));
        resolved(p -> engine.addTasks("[{\"id\":\"d\"}]", p));
        assertEquals("a deferred task is not asked again", 1, events("planRequest", "a").size());
        resolved(p -> engine.setPlannerReady(true, p));
        assertEquals(2, events("planRequest", "a").size());

        // Retryable false leaves b failed even through resume. Retryable true makes resume ask for
        // c's plan again and drop its error and retryable fields.
        resolved(p -> engine.failPlan("b", "no source", false, p));
        assertEquals("no source", await("failed", "b").getString("error"));
        resolved(p -> engine.failPlan("c", "try later", true, p));
        int asked = events("planRequest", "c").size();
        resolved(p -> engine.resume("[\"b\",\"c\"]", p));
        assertEquals("failed", task(snapshot(), "b").getString("status"));
        assertEquals(asked + 1, events("planRequest", "c").size());
        assertFalse("the failure's flags go with it", task(snapshot(), "c").has("retryable") || task(snapshot(), "c").has("error"));

        // A null value deletes its key and other keys are added, leaving keep and note.
        resolved(p -> engine.updateMeta("a", "{\"drop\":null,\"note\":\"x\"}", p));
        assertEquals("{\"keep\":1,\"note\":\"x\"}", task(snapshot(), "a").getJSONObject("meta").toString());
        resolved(p -> engine.remove("[\"a\"]", p));
        assertEquals(1, events("removed", "a").size());
        assertEquals(null, task(snapshot(), "a"));
        // After a is removed, the export holds three tasks with b first.
        JSONArray exported = resolved(engine::exportTasks).getJSONArray("tasks");
        assertEquals("b", exported.getJSONObject(0).getString("id"));
        assertEquals(3, exported.length());

        // Writes a legacy list straight into AsyncStorage. The import resolves 1 for two entries,
        // because c already exists and only old is added.
        AsyncLocalStorageUtil.setItemImpl(ReactDatabaseSupplier.getInstance(RuntimeEnvironment.getApplication()).get(),
            "downloads:v2", "[{\"id\":\"c\"},{\"id\":\"old\",\"title\":\"Old\"}]");
        assertEquals(1, call(p -> engine.importLegacyTasks("downloads:v2", p)).value);
        assertEquals("Old", task(snapshot(), "old").getString("title"));
        // A missing key imports 0. Unparseable JSON rejects with LEGACY_IMPORT_FAILED.
        assertEquals(0, call(p -> engine.importLegacyTasks("downloads:none", p)).value);
        AsyncLocalStorageUtil.setItemImpl(ReactDatabaseSupplier.getInstance(RuntimeEnvironment.getApplication()).get(), "downloads:bad", "{");
        assertEquals("LEGACY_IMPORT_FAILED", call(p -> engine.importLegacyTasks("downloads:bad", p)).code);

        // A batch with one task lacking an id is rejected as a whole, so e is not added either. A
        // plan with neither url nor segments, and an id list that is not a JSON array, reject the
        // same way.
        assertEquals("DOWNLOAD_ENGINE_ERROR", call(p -> engine.addTasks("[{\"id\":\"e\"},{\"title\":\"no id\"}]", p)).code);
        assertEquals("DOWNLOAD_ENGINE_ERROR", call(p -> engine.submitPlan("d", "{\"headers\":{}}", "{}", p)).code);
        assertEquals("DOWNLOAD_ENGINE_ERROR", call(p -> engine.pause("movie", p)).code);
        assertEquals(null, task(snapshot(), "e"));

        // disableAndClear empties the list, turns enabled off and sends a cleared event.
        resolved(engine::disableAndClear);
        JSONObject cleared = snapshot();
        assertEquals(0, cleared.getJSONArray("tasks").length());
        assertFalse(cleared.getBoolean("enabled"));
        assertEquals(1, events("cleared", null).size());
    }

    @Test
    public void tasksOutliveTheProcess() throws Exception {
        startWithPlanner();
        resolved(p -> engine.addTasks("[{\"id\":\"show\"},{\"id\":\"later\"}]", p));
        resolved(p -> engine.submitPlan("show", "{\"segments\":[\"" + base + "/seg/1\"]}", "{}", p));
        String file = await("completed", "show").getString("file");

        // A new process: a new engine over the same app storage.
        Context application = RuntimeEnvironment.getApplication();
        String[] restarted = new String[1];
        // The wrapper answers itself as its application context, so getInstance gets a context
        // other than the running app's, while files and storage stay the application's.
        DownloadEngine.Companion.getInstance(new ContextWrapper(application) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        }).getSnapshot(snapshot -> {
            restarted[0] = snapshot;
            return Unit.INSTANCE;
        });
        JSONObject snapshot = new JSONObject(restarted[0]);
        assertTrue(snapshot.getBoolean("enabled"));
        assertEquals(file, task(snapshot, "show").getString("file"));
        assertEquals("completed", task(snapshot, "show").getString("status"));
        // later was waiting for a plan when the first engine ended. The new engine reports it as
        // pending again.
        assertEquals("the plan request died with the process", "pending", task(snapshot, "later").getString("status"));
    }
}
