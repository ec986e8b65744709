/*
 * Runs a real TLS server on a random local port for download tests, serving one byte array under
 * any path. Each response carries a fixed ETag and, for a Range request with a nonzero start, a
 * 206 with a Content-Range covering the rest of the body. The body is written in 4096-byte chunks;
 * the test reads lastRange and bytesSent to see what was requested and how much went out, and may
 * set stall to freeze a response after its first chunk. close() opens any stall before stopping,
 * so a paused handler cannot block shutdown.
 */
package dev.beldevo.transcribe;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: serves one file over https on this machine (127.0.0.1) with an ETag and byte
 * ranges, and makes this JVM trust its self-signed certificate.
 */
final class LocalHttpsServer implements AutoCloseable {
    final byte[] body;
    final String etag = "\"v1\"";
    /**
     * Range header of the latest request, or null when none was sent.
     */
    volatile String lastRange;
    /**
     * Totals bytes written across every response for the server's lifetime, not per request.
     */
    volatile long bytesSent;
    /** When set, the response stalls after its first chunk until the latch opens. */
    volatile CountDownLatch stall;
    private final HttpsServer server;

    LocalHttpsServer(byte[] body) throws Exception {
        this.body = body;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LocalHttpsServer.class.getResourceAsStream("/localhost.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same keystore as the server's key, so clients using this context
        // accept the server's own certificate.
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Sets the JVM-wide default, so every HttpsURLConnection created afterwards in this JVM
        // uses this trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Port 0 lets the system choose a free port; url() reads the port chosen.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            lastRange = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            // Strips everything but digits, so "bytes=40000-" yields a start of 40000.
            if (lastRange != null) from = Integer.parseInt(lastRange.replaceAll("\\D", ""));
            exchange.getResponseHeaders().add("ETag", etag);
            if (from > 0) {
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // Sends the rest of the body; for a start of 40000 on a 100,000-byte body that is
            // 60,000 bytes with status 206.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = from; at < body.length; at += 4096) {
                    int count = Math.min(4096, body.length - at);
                    out.write(body, at, count);
                    out.flush();
                    bytesSent += count;
                    // Read once into a local so a stall set or released mid-response is seen
                    // consistently for this chunk.
                    CountDownLatch gate = stall;
                    if (gate != null) gate.await();
                }
            } catch (InterruptedException | java.io.IOException ended) {
                // The client went away.
            }
        });
        server.start();
    }

    String url(String name) {
        return "https://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A pinned descriptor for a file this server serves. */
    ModelDescriptor descriptor(String fileName, String sha256, boolean auxiliary) {
        // Size and URL come from this server's body, the hash is the caller's, and provenance is
        // EXACT_PINNED so the download is allowed to proceed.
        return new ModelDescriptor("test-" + fileName, fileName, "whisper", "ggml", fileName,
                body.length, sha256, url(fileName), null, "MIT", null,
                java.util.Collections.singleton("arm64-v8a"), false, false,
                java.util.Collections.singleton("en"), ModelDescriptor.Capability.SUPPORTED,
                ModelDescriptor.Capability.UNSUPPORTED, ModelDescriptor.Capability.UNSUPPORTED,
                ModelDescriptor.Capability.UNSUPPORTED, 0, 0,
                ModelDescriptor.Provenance.EXACT_PINNED, auxiliary);
    }

    @Override
    public void close() {
        CountDownLatch gate = stall;
        // Releasing a stalled handler first lets it finish before stop(0) shuts the server down.
        if (gate != null) gate.countDown();
        server.stop(0);
    }
}
