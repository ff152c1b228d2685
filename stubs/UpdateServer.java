// Stand-in for the app maker's update server, which can't be had here. On 127.0.0.1 it serves an update config
// written from its arguments at /update.json, whose apkUrl points back at its own /app.apk, which serves the file
// given as the last argument (read at each request, so it may be built after the start).
// Usage: java stubs/UpdateServer.java PORT VERSION_CODE VERSION_NAME TITLE MESSAGE APK_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String config = "{\"versionCode\":" + Integer.parseInt(args[1])
                + ",\"versionName\":" + quote(args[2])
                + ",\"title\":" + quote(args[3])
                + ",\"message\":" + quote(args[4])
                + ",\"apkUrl\":\"http://127.0.0.1:" + port + "/app.apk\"}";
        Path apk = Path.of(args[5]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update.json", exchange -> send(exchange, config.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app.apk", exchange -> send(exchange, Files.isRegularFile(apk) ? Files.readAllBytes(apk) : null));
        server.start();
        System.out.println("update stand-in on http://127.0.0.1:" + port + "/update.json");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
