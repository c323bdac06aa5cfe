/*
 * Runs DownloadManager.downloadFile against an HTTP server on the loopback address. A served path
 * must give SUCCESS and the body on disk, and a missing one PROXY_NOT_CONFIGURED.
 */
package com.calvodex.servicedesk.ssl.framework.server.downloadmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadManagerTest {

    @Test
    void downloadFromALocalServer(@TempDir Path folder) throws Exception {
        // Port 0 picks a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file.crt", exchange -> {
            // The length 4 matches the body "data".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("data".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The folder "new" does not exist yet, so the download has to create it.
            Path downloaded = folder.resolve("new/file.crt");

            assertEquals(DownloadConstants.SUCCESS, DownloadManager.getInstance().downloadFile(base + "/file.crt", downloaded.toString()).getStatus());
            assertEquals("data", Files.readString(downloaded));
            // The link answers 404, the probe site can't be reached and no proxy is set.
            assertEquals(DownloadConstants.PROXY_NOT_CONFIGURED, DownloadManager.getInstance().downloadFile(base + "/missing.crt", folder.resolve("missing.crt").toString()).getStatus());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
