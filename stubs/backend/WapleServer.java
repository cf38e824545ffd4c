// Stand-in for the app's own server: a small HTTP server on 127.0.0.1 (port from -Dwaple.port, default 18080).
// Each API class registers its paths (Paths) with route(); add one line per class in start(). A path ending in
// '/' answers for the files in that folder.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WapleServer {
    public static final int PORT = Integer.getInteger("waple.port", 18080);

    /** Answers one request; the result's toString() is the reply body. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private static HttpServer http;

    /** Starts the server with fresh state from the seed; does nothing when it already runs. */
    public static synchronized void start() {
        if (http != null) return;
        try {
            Store.load();
            AuthApi.routes();
            WifiApi.routes();
            PushApi.routes();
            ShopApi.routes();
            SpotApi.routes();
            AccountApi.routes();
            PageApi.routes();
            StatsApi.routes();
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", WapleServer::dispatch);
            http.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public static void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public static void main(String[] args) {
        start();
        System.out.println("listening on http://127.0.0.1:" + PORT + "/");
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        Req r = null;
        String path = ex.getRequestURI().getPath().replaceFirst("^/", "");
        Handler h = routes.get(path);
        if (h == null && path.indexOf('/') > 0) h = routes.get(path.substring(0, path.lastIndexOf('/') + 1));
        try {
            if (h == null) {
                code = 404;
                body = "not found";
            } else {
                r = new Req(ex);
                body = String.valueOf(h.handle(r));
            }
        } catch (Req.Fail f) {
            body = "{\"status\":" + f.status + "}";
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e);
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (r != null ? r.contentType : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
