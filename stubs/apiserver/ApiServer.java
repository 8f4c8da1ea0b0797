/*
 * Replacement for the app's HTTP API (the server util/ApiManager calls), which cannot be had: a small working server
 * on 127.0.0.1 that keeps what is sent to it and answers from that. A POST or PUT keeps its body under the request
 * path (query left out); a GET of that path answers the last body kept there, 404 before any. So a provider's answer
 * for an install id is POSTed to /<base>/install/<id> and read by the app's check, and the configs a phone posts to
 * /tv/<uid> are what the TV reads. Tests call start(0); a run starts it with
 * `java -cp target/classes apiserver.ApiServer <port>`. The app finds it through the system property api.base.url.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiServer {
    private final HttpServer server;
    private final Map<String, byte[]> kept = new ConcurrentHashMap<>();

    private ApiServer(HttpServer server) {
        this.server = server;
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer api = new ApiServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        api.server.createContext("/", api::handle);
        api.server.start();
        return api;
    }

    /** http://127.0.0.1:port/ : the value for api.base.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if ("GET".equals(exchange.getRequestMethod())) {
            body = kept.get(path);
        } else {
            body = exchange.getRequestBody().readAllBytes();
            kept.put(path, body);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }
}
