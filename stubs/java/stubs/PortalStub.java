/*
 * Stand-in for the cloud portal (https://portal.acme.example/): a plain HTTPS server on
 * 127.0.0.1:443 that serves the files of a folder, whatever the query. The monitoring pages
 * (mobile_monitor.php, mobile_badges.php) answer 401 to a request without the sign-in cookie.
 * Its certificate is made by the build (keytool) and trusted by the JVM that runs the app.
 *   java -cp ... stubs.PortalStub FOLDER KEYSTORE.p12 PASSWORD
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalStub {
    private final Path folder;
    private final HttpsServer server;

    public PortalStub(String folder, String keystore, String password) throws Exception {
        this.folder = Paths.get(folder).toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new PortalStub(args[0], args[1], args[2]);
        System.err.println("portal stand-in on https://portal.acme.example/ (" + args[0] + ")");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = folder.resolve(path.substring(1)).normalize();
        int code = 200;
        if (path.matches("/mobile_(monitor|badges)\\.php") && exchange.getRequestHeaders().getFirst("Cookie") == null) code = 401;
        else if (!file.startsWith(folder) || !Files.isRegularFile(file)) code = 404;
        byte[] body = code == 200 ? Files.readAllBytes(file) : new byte[0];
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : body.length > 0 && body[0] == '{' ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
