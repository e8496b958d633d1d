package catalogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app's catalog server (http://appcatalog.example/), which can't be had here.
 * It listens on 127.0.0.1 as the JVM's HTTP proxy, so the app's URLs stay as written, and answers
 * each GET with the file at the URL's path under its folder (the catalog JSON at splash_11/<appID>,
 * icons under images/), or 404. A token send (app_token?app_name=…&token=…) is kept and printed.
 */
public class CatalogServer {

    /** The URL of every request, token sends included, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public CatalogServer(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            URI uri = exchange.getRequestURI();
            requests.add(uri.toString());
            File file = new File(folder, uri.getPath());
            byte[] body;
            if (uri.getPath().equals("/app_token")) {
                System.out.println("Token send: " + uri.getQuery());
                body = "ok".getBytes();
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                body = null;
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }
}
