package org.belsavel.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuneLiteClientTest {

    /** The served client: it leaves a "started" file beside its own jar. */
    public static class Marker {
        public static void main(String[] args) throws Exception {
            Path jar = Paths.get(Marker.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.createFile(jar.resolveSibling("started"));
        }
    }

    @TempDir
    Path home;
    private String realHome;
    private HttpServer server;
    private RuneLiteClient client;

    @BeforeEach
    void serve() throws IOException {
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        Properties props = new Properties();
        props.setProperty("runelite_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/runelite.jar");
        client = new RuneLiteClient(props, HttpClient.newHttpClient());
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.setProperty("user.home", realHome);
    }

    @Test
    void downloadsAndStartsTheClient() throws Exception {
        byte[] jar = markerJar();
        server.createContext("/runelite.jar", ex -> {
            ex.sendResponseHeaders(200, jar.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(jar);
            }
        });
        List<Double> progress = new ArrayList<>();

        client.launch((msg, fraction) -> progress.add(fraction));

        Path folder = home.resolve(".belsavel/runelite");
        assertArrayEquals(jar, Files.readAllBytes(folder.resolve("RuneLite.jar")));
        assertEquals(1.0, progress.get(progress.size() - 1));
        for (int i = 0; i < 100 && !Files.exists(folder.resolve("started")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(folder.resolve("started")));
    }

    @Test
    void missingClientThrowsAndStartsNothing() {
        IOException e = assertThrows(IOException.class, () -> client.launch((msg, fraction) -> { }));
        assertTrue(e.getMessage().startsWith("HTTP 404 for "));
        assertFalse(Files.exists(home.resolve(".belsavel/runelite/RuneLite.jar")));
    }

    private static byte[] markerJar() throws IOException {
        String name = Marker.class.getName().replace('.', '/') + ".class";
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Marker.class.getName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
                InputStream in = Marker.class.getResourceAsStream("/" + name)) {
            jar.putNextEntry(new JarEntry(name));
            jar.write(in.readAllBytes());
        }
        return bytes.toByteArray();
    }
}
