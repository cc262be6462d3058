// Stand-in for the operator server's client list, for runs and tests on this machine, where the
// real operator server can't be had. Run: java stubs/OperatorServer.java PORT DIR
// It listens on 127.0.0.1:PORT and answers a request for a path ending in operatorclientlist.php with
// mode=clientList&agent=A by the lines of DIR/A.txt (one client record a line, fields separated
// by '#'), each followed by '~', on one line; no file or no records give an empty body. The file is
// read at each request, so editing it changes the agent's clients between polls.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class OperatorServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, dir));
        server.start();
        System.out.println("OperatorServer listening on " + server.getAddress());
    }

    private static void answer(HttpExchange exchange, Path dir) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        String agent = query.get("agent");
        if (!exchange.getRequestURI().getPath().endsWith("operatorclientlist.php") || !"clientList".equals(query.get("mode")) || agent == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StringBuilder body = new StringBuilder();
        Path file = dir.resolve(agent + ".txt");
        if (Files.isRegularFile(file)) {
            for (String record : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!record.isEmpty()) {
                    body.append(record).append('~');
                }
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
