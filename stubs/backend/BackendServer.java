/*
 * Stand-in for the app's backend, which cannot be had: a small HTTPS server on 127.0.0.1 that
 * answers the app's form posts (method=...) from its own state in Backend. Its key is
 * self-signed and made at start; this JVM is set to trust it. The port comes from the setting
 * backend.port (0, the default, takes a free one); the address it listens on is published as
 * the system property lanvolia.backend, from which the Firebase seed's initUrl is filled in.
 * Run alone: java -cp target/classes backend.BackendServer
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer {
    private static BackendServer running;

    public final Backend backend;
    public final String host;

    private BackendServer(int port) throws Exception {
        char[] password = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
        KeyStore keyStore = makeKey(password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        host = "127.0.0.1:" + server.getAddress().getPort();
        backend = new Backend(host);
        server.createContext("/lanvolia.cfc", exchange -> answer(exchange, backend::lanvolia));
        server.createContext("/api/init.cfc", exchange -> answer(exchange, backend::lanvolia));
        server.createContext("/support/support.cfc", exchange -> answer(exchange, backend::support));
        server.createContext("/storage/o/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/storage/o/".length());
            com.google.android.gms.tasks.Task<byte[]> file = com.google.firebase.storage.FirebaseStorage.getInstance()
                    .getReference(path).getBytes(Long.MAX_VALUE);
            byte[] bytes = file.isSuccessful() ? file.getResult() : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(file.isSuccessful() ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/provisioning/", exchange -> {
            String document = backend.provisioningDocument(exchange.getRequestURI().getPath());
            byte[] bytes = (document == null ? "" : document).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            exchange.sendResponseHeaders(document == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.setProperty("lanvolia.backend", host);
    }

    /** Starts the server once for this JVM; later calls return the running one. */
    public static synchronized BackendServer start() throws Exception {
        if (running == null) {
            running = new BackendServer(Integer.getInteger("backend.port", 0));
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("backend listening on https://" + start().host);
        Thread.currentThread().join();
    }

    /** A self-signed key for 127.0.0.1, made by the JDK's keytool. */
    private static KeyStore makeKey(char[] password) throws Exception {
        File file = File.createTempFile("backend", ".p12");
        file.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "7", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        file.delete();
        return keyStore;
    }

    interface Handler {
        String handle(Map<String, String> params);
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String reply;
        try {
            reply = handler.handle(params);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = "{\"error\":\"" + e + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
