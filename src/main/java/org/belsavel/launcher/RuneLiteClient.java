package org.belsavel.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;

/**
 * Downloads the server's RuneLite client (runelite_url in launcher.properties)
 * to ~/.belsavel/runelite and starts it as its own process.
 */
final class RuneLiteClient {

    /** Receives a status line and the progress from 0 to 1, negative while unknown. */
    interface Progress {
        void update(String message, double progress);
    }

    private final String url;
    private final HttpClient http;

    RuneLiteClient(Properties props, HttpClient http) {
        this.url = props.getProperty("runelite_url", "").trim();
        this.http = http;
    }

    /** Returns once the client's process has started. */
    void launch(Progress progress) throws IOException, InterruptedException {
        Path jar = Paths.get(System.getProperty("user.home"), ".belsavel", "runelite", "RuneLite.jar");
        Files.createDirectories(jar.getParent());
        progress.update("Downloading RuneLite...", -1);
        HttpResponse<InputStream> response;
        try {
            response = http.send(HttpRequest.newBuilder(URI.create(url))
                            .timeout(Duration.ofSeconds(30))
                            .header("User-Agent", "belsavel-launcher").build(),
                    HttpResponse.BodyHandlers.ofInputStream());
        } catch (ConnectException e) {
            // the JDK's client leaves this message null, and Launcher shows the message
            throw new IOException("Can't reach " + url, e);
        }
        try (InputStream in = response.body()) {
            // the same rule as Launcher.get(): anything but 200 is a failure
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " for " + url);
            }
            long length = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            try (OutputStream out = Files.newOutputStream(jar)) {
                byte[] buffer = new byte[64 * 1024];
                long received = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    progress.update("Downloading RuneLite...", length > 0 ? (double) received / length : -1);
                }
            }
        }
        progress.update("Starting RuneLite...", 1.0);
        // the same Java that runs the launcher
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        new ProcessBuilder(java, "-jar", jar.toString()).inheritIO().start();
    }
}
