// Stand-in for the news and video servers and the thumbnail resizer (not the real ones): see
// README.md, "Stand-ins". The app reaches it through the JVM's http.proxyHost/http.proxyPort.
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;

public class NewsServer {
    /**
     * Serves root/<host>/<path> on a free port of this machine, until stopped. The resizer
     * (any host, /resizer/?size=WxH&image=URL) redirects to the image.
     */
    public static HttpServer start(final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                URI uri = exchange.getRequestURI();
                String query = uri.getRawQuery();
                if (uri.getPath().startsWith("/resizer/") && query != null && query.contains("image=")) {
                    exchange.getResponseHeaders().set("Location", URLDecoder.decode(query.substring(query.indexOf("image=") + 6), "UTF-8"));
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
                    File file = new File(root, host + uri.getPath());
                    if (file.isFile()) {
                        byte[] body = Files.readAllBytes(file.toPath());
                        // Any type but image/*: the JDK's URLConnection.getContent() would turn those into
                        // AWT images, where Android's gives the stream that Util reads.
                        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                        exchange.sendResponseHeaders(200, body.length);
                        exchange.getResponseBody().write(body);
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
