// Update-server stand-in: the app's update server cannot be reached from here. It serves
// {"latest_version": "..."} with the version read from a file the user edits, on every request.
//   java stubs/updateserver/UpdateServer.java 8080 version.txt
// then run the app with -Dsecurething.update.url=http://127.0.0.1:8080/version.json
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Update-server stand-in on the loopback address. */
public final class UpdateServer {
    private final HttpServer server;

    /**
     * Listens on 127.0.0.1 at the port (0 picks a free one) and answers with the version file's text.
     */
    public UpdateServer(int port, Path versionFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String version = Files.readString(versionFile).trim().replace("\\", "\\\\").replace("\"", "\\\"");
            byte[] body = ("{\"latest_version\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Update server on http://127.0.0.1:" + server.getPort() + "/version.json");
    }
}
