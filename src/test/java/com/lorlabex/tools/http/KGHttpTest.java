/*
 * Sends KGRequest calls to a GameServer serving a small JSON file and checks the raw request the
 * server logged. The logged form is the method and path, a newline, then any body. The tests cover
 * GET query encoding, the default form POST, multipart file upload, retries on failure, and that
 * callbacks run on the main looper.
 */
package com.lorlabex.tools.http;

import android.os.Looper;

import com.lorlabex.stubserver.GameServer;
import com.lorlabex.tools.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KGHttpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer server;
    private String base;
    /**
     * Callbacks are recorded on the main looper, which Await.until idles from the test thread, so
     * a plain list is enough here.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        File root = tmp.newFolder("server");
        new File(root, "api").mkdirs();
        Files.write(new File(root, "api/ok.json").toPath(), "{\"errCode\":0}".getBytes("UTF-8"));
        server = new GameServer(root);
        base = server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Callback record() {
        return new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                // Logs status, body and whether the callback ran on the main looper.
                results.add("ok " + response.code() + " " + response.string() + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onError(KGResponse response) {
                results.add("error " + response.code() + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
    }

    /**
     * Waits for the first callback, then returns the first request the server logged.
     */
    private String send(KGRequest request) {
        request.callback(record()).start();
        Await.until(() -> !results.isEmpty());
        return server.getRequests().get(0);
    }

    @Test
    public void getPutsParamsInTheQueryAndAnswersOnTheMainThread() {
        // For GET, body params go into the query string, and the space in "a b" is encoded as "+".
        String sent = send(new KGRequest().url(base + "/api/ok.json").get()
                .body(new KGRequestBody().add("game_id", "7").add("q", "a b")));
        assertEquals("GET /api/ok.json?game_id=7&q=a+b\n", sent);
        assertEquals("ok 200 {\"errCode\":0} main=true", results.get(0));
    }

    @Test
    public void requestWithoutMethodPostsAForm() {
        // With no method chosen, the params are sent as a URL-encoded POST body.
        String sent = send(new KGRequest().url(base + "/api/ok.json")
                .body(new KGRequestBody().add("uid", "1").add("lang", "zh cn")));
        assertEquals("POST /api/ok.json\nuid=1&lang=zh+cn", sent);
        assertEquals("ok 200 {\"errCode\":0} main=true", results.get(0));
    }

    @Test
    public void fileMakesAMultipartPost() throws Exception {
        File picture = tmp.newFile("share.png");
        Files.write(picture.toPath(), "PICTURE".getBytes("UTF-8"));
        // Adding a file switches the request to a multipart POST.
        String sent = send(new KGRequest().url(base + "/api/ok.json").timeout(60 * 1000)
                .body(new KGRequestBody().add("uid", "1").addFile("share_img", picture)));
        assertTrue(sent, sent.startsWith("POST /api/ok.json\n"));
        // Each part has its header line, a blank CRLF line, then the value.
        assertTrue(sent, sent.contains("name=\"uid\"\r\n") && sent.contains("\r\n\r\n1\r\n"));
        assertTrue(sent, sent.contains("name=\"share_img\"; filename=\"share.png\"") && sent.contains("\r\n\r\nPICTURE\r\n--"));
        assertEquals("ok 200 {\"errCode\":0} main=true", results.get(0));
    }

    @Test
    public void failedRequestIsRetriedTwiceThenReportsTheError() {
        // A 404 leads to 3 requests (the first plus 2 retries) and a single error callback after
        // the last one.
        send(new KGRequest().url(base + "/api/missing").get());
        assertEquals("error 404 main=true", results.get(0));
        assertEquals(3, server.getRequests().size());
    }

    @Test
    public void queryParameterIsTakenByItsWholeName() {
        // "id" must match the whole name, so the "uid" parameter is not taken.
        assertEquals("5", KGHttp.getQueryParameter("http://h/x?uid=1&id=5", "id"));
        // The "/id/" path segment does not count as a parameter.
        assertEquals("5", KGHttp.getQueryParameter("http://h/id/x?id=5", "id"));
    }
}
