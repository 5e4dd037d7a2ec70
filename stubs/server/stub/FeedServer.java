// Stand-in for the podcast feed host, which cannot be had here: a small HTTP server that serves the
// files of a folder by request path, whatever the host name. A run or test starts it and sets it as
// the JVM's http proxy, so the app's feed and episode addresses reach it unchanged.
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FeedServer {

    private final HttpServer server;

    private FeedServer(HttpServer server) {
        this.server = server;
    }

    /** Serves the files under root on a free loopback port and routes plain http through it. */
    public static FeedServer start(File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return new FeedServer(server);
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
