/*
 * JUnit rule for the loading tests. It runs an in-process HTTP server that serves the byte arrays
 * in files by request path and records each request. Before each test it serves a zip built from
 * the sample app and points the manifest's ALM_PATH_TO_CONTENT at it. load and await then run
 * LoadingActivity and poll the main looper until it either starts the next activity or closes its
 * progress dialog. Tests can swap the served bytes or switch to chunked transfer before calling
 * load.
 */
package com.jalnemex.androidp_v1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test rule: serves files over http on 127.0.0.1 (GET and HEAD, with Content-Length), as the
 * stand-in in stubs/content-server does, and runs LoadingActivity the way Android starts it.
 */
public class ContentServer extends ExternalResource {
    public static final Path SAMPLE = Paths.get("stubs/content-server");
    public final Map<String, byte[]> files = new HashMap<>();
    /**
     * Synchronized because the server's handler thread appends while the test thread reads.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Sends bodies chunked, with no Content-Length. */
    public boolean chunked;
    private HttpServer server;

    /** Starts serving the sample app at /app.zip and points the app's content path at it. */
    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, so url must read the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // For sendResponseHeaders, -1 means no body (used for 404 and HEAD), 0 means chunked,
            // and any other value is the exact Content-Length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : chunked ? 0 : body.length);
            if (body != null && !head) {
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange ends the response, which also ends a chunked body.
            exchange.close();
        });
        server.start();
        // The files are registered after start; the server answers 404 until then, though no
        // request arrives before the content path is set.
        files.put("/geoip.js", Files.readAllBytes(SAMPLE.resolve("geoip.js")));
        files.put("/app.zip", sampleZip(false));
        // Done last so the app only sees this server's URL once the zip is in place.
        pointContentAt(url("/app.zip"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The sample app's content, with its geoip_url pointed at this server; directories last puts each after its files. */
    public byte[] sampleZip(boolean directoriesLast) throws IOException {
        // Natural order puts www/ before www/x, because a prefix sorts first. Reverse order puts
        // www/x before www/, so every directory follows its files.
        Map<String, byte[]> entries = new TreeMap<>(directoriesLast ? Collections.reverseOrder() : null);
        Path base = SAMPLE.resolve("sample");
        try (Stream<Path> walk = Files.walk(base.resolve("www"))) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                String name = base.relativize(p).toString();
                // A directory gets a trailing slash and a null body, which zip turns into a
                // directory entry.
                entries.put(Files.isDirectory(p) ? name + "/" : name, Files.isDirectory(p) ? null : Files.readAllBytes(p));
            }
        }
        String metadata = "www/data_feeds/metadata.json";
        // Rewrites the geoip URL inside metadata.json to this server's port. If the sample lacks
        // the metadata file, this line throws a NullPointerException.
        entries.put(metadata, new String(entries.get(metadata), "UTF-8")
                .replace("http://127.0.0.1:8461/geoip.js", url("/geoip.js")).getBytes("UTF-8"));
        return zip(entries);
    }

    /** A zip of the entries in their order; a null value makes a directory entry. */
    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                if (e.getValue() != null) {
                    zip.write(e.getValue());
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Points the manifest's ALM_PATH_TO_CONTENT at the url. */
    public static void pointContentAt(String url) {
        Application app = RuntimeEnvironment.getApplication();
        // The change is made in the package manager's live copy of the package info, so the app
        // sees it the next time it reads its manifest metadata.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("ALM_PATH_TO_CONTENT", url);
    }

    /** Starts LoadingActivity with the intent and waits for it as await does. */
    public static Intent load(Intent launch) throws InterruptedException {
        return await(Robolectric.buildActivity(LoadingActivity.class, launch).setup().get());
    }

    /** Waits until loading has started the next activity (returned) or shown its failure (null). */
    public static Intent await(LoadingActivity loading) throws InterruptedException {
        // Gives up after 1000 rounds of draining the looper and sleeping 10 ms, which is at least
        // 10 seconds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(loading).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // A closed loading dialog with no started activity is taken as failure.
            if (!loading.loadingDialog.isShowing()) {
                return null;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("content did not load");
    }

    @Override
    protected void after() {
        // Stops at once, without waiting for exchanges that are still open.
        server.stop(0);
    }
}
