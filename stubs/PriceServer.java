// Stand-in for the price server that the widget fetches from, which can't be had here.
// Run: java stubs/PriceServer.java PORT FILE
// GET /prices answers the JSON object that FILE holds (one number per catalogue key) plus
// "updatedAt", the time FILE last changed; when FILE can't be read it answers HTTP 500.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

public class PriceServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/prices", exchange -> answer(exchange, file));
        server.start();
        System.out.println("price server on http://localhost:" + port + "/prices serving " + file);
    }

    private static void answer(HttpExchange exchange, Path file) throws IOException {
        int status = 200;
        String body;
        try {
            String json = Files.readString(file).trim();
            if (!json.startsWith("{") || !json.endsWith("}")) {
                throw new IOException(file + " holds no JSON object");
            }
            OffsetDateTime changed = OffsetDateTime.ofInstant(
                Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault()
            ).truncatedTo(ChronoUnit.SECONDS);
            String fields = json.substring(1, json.length() - 1).trim();
            body = "{" + fields + (fields.isEmpty() ? "" : ", ") + "\"updatedAt\": \"" + changed + "\"}";
        } catch (IOException e) {
            status = 500;
            body = "{\"error\": \"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
