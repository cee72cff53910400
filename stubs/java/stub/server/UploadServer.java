/*
 * Stand-in for the game's picture upload server. It listens on loopback only, stores the body of
 * every POST in its folder as upload-N, and answers 200 with {"name":"upload-N","size":bytes}.
 * Run: java -cp target/classes stub.server.UploadServer [port (8090)] [folder (target/uploads)]
 */
package stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadServer {
    private final HttpServer server;
    private final AtomicInteger count = new AtomicInteger();

    public UploadServer(int port, final File folder) throws IOException {
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String name = "upload-" + count.incrementAndGet();
            Files.write(new File(folder, name).toPath(), body);
            byte[] answer = ("{\"name\":\"" + name + "\",\"size\":" + body.length + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    /** Starts serving and returns the port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File folder = new File(args.length > 1 ? args[1] : "target/uploads");
        new UploadServer(port, folder).start();
        System.out.println("UploadServer on http://127.0.0.1:" + port + "/ storing in " + folder.getAbsolutePath());
    }
}
