package com.lorlabex.tools;

import com.lorlabex.stubserver.GameServer;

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
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer server;
    private String base;
    /**
     * The done listener adds to this list while the test thread reads it, so access is
     * synchronized.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        File root = tmp.newFolder("server");
        Files.write(new File(root, "pic.png").toPath(), "PICTURE".getBytes("UTF-8"));
        server = new GameServer(root);
        base = server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void download(String path, File output) {
        new DownloadHelper().url(base + path).output(output)
                .doneListener((isOk, file) -> results.add(isOk + " " + file.getName()))
                .start();
    }

    @Test
    public void reusesAFileAlreadyThere() throws Exception {
        download("/pic.png", tmp.newFile("pic.png"));
        assertEquals("[true pic.png]", results.toString());
        assertEquals(0, server.getRequests().size());
    }

    @Test
    public void missingFileReportsFailureAndIsFetchedOnceThere() throws Exception {
        File output = new File(tmp.getRoot(), "missing.png");
        download("/missing.png", output);
        Await.until(() -> results.size() == 1);
        assertEquals("false missing.png", results.get(0));

        Files.write(new File(tmp.getRoot(), "server/missing.png").toPath(), "PICTURE".getBytes("UTF-8"));
        download("/missing.png", output);
        Await.until(() -> results.size() == 2);
        assertEquals("true missing.png", results.get(1));
        // An empty leftover file would have been reused, so this checks the real fetched content.
        assertEquals("PICTURE", new String(Files.readAllBytes(output.toPath()), "UTF-8"));
    }
}
