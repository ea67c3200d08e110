/*
 * Runs a desktop game launcher. The constructor reads settings from a bundled properties file,
 * system properties and command-line switches, then builds the Swing window on the event thread.
 * start shows the window ready to play and hands two jobs to a two-thread daemon pool: a single
 * announcements fetch and a server reachability probe repeated every 60 seconds. A play press sets
 * the playing flag and runs play in the background; play either launches the runelite client or
 * opens the game URL, then exits the JVM, or on failure clears the flag and re-enables the button.
 * Every window update is posted to the event thread through ui.
 */
package org.belsavel.launcher;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * The launcher: a window with a play button, server status, progress, the
 * latest forum posts and social links. Pressing play opens the game either
 * through RuneLite or in a browser window, then the launcher exits.
 */
public final class Launcher {

    static final String VERSION = "3.0";

    private final String title;
    private final String gameUrl;
    private final boolean appWindow;
    private final String serverHost, newsFeed, forumsUrl;
    private final int serverPort;
    private final RuneLiteClient runelite;

    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Daemon threads keep the pool from holding the JVM open. Two threads let the repeating server
     * check run alongside an announcement fetch or a link open.
     */
    private final ScheduledExecutorService background = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "launcher");
        t.setDaemon(true);
        return t;
    });

    /**
     * Assigned once on the event thread during construction; ui tasks read it later on that same
     * thread.
     */
    private LauncherWindow window;
    /**
     * Volatile because pressed sets it from the click handler while play clears it on a pool
     * thread after a failure.
     */
    private volatile boolean playing;

    private Launcher(Properties props, String[] args) {
        title = props.getProperty("title", "Belsavel");
        boolean local = Arrays.asList(args).contains("--local");
        // --local is the development switch: use the local game URL and
        // report the server status from its host too.
        String game = local
                ? props.getProperty("local_game_url", "http://127.0.0.1:3000/")
                : props.getProperty("game_url", "http://127.0.0.1:3000/");
        // -Dbelsavel.game_url overrides the configured game URL.
        gameUrl = System.getProperty("belsavel.game_url", game).trim();
        // Any value other than "true" in any case turns app mode off, because parseBoolean returns
        // false for it.
        appWindow = Boolean.parseBoolean(props.getProperty("app_window", "true").trim());
        String host = local ? "" : props.getProperty("server_host", "").trim();
        serverHost = host.isEmpty() ? URI.create(gameUrl).getHost() : host;
        // A non-numeric server_port throws NumberFormatException here and aborts startup.
        serverPort = Integer.parseInt(props.getProperty("server_port", "43594").trim());
        newsFeed = props.getProperty("news_feed", "").trim();
        forumsUrl = props.getProperty("forums_url", "").trim();
        // "client=browser" or "client=runelite" in launcher.properties; the
        // belsavel.client system property overrides it, --browser forces the browser.
        String client = System.getProperty("belsavel.client", props.getProperty("client", "browser")).trim();
        if (Arrays.asList(args).contains("--browser")) client = "browser";
        // Any client value other than runelite, ignoring case, leaves runelite null, and play then
        // takes the browser path.
        runelite = client.equalsIgnoreCase("runelite") ? new RuneLiteClient(props, http) : null;

        // Only URLs that are not blank get a link, kept in the order they are added here.
        List<LauncherWindow.Link> links = new ArrayList<>();
        addLink(links, "Website", "globe.png", props.getProperty("website_url", ""));
        addLink(links, "Forums", "forums.png", forumsUrl);
        addLink(links, "Discord", "discord.png", props.getProperty("discord_url", ""));

        String tagline = props.getProperty("tagline", "");
        // invokeAndWait blocks until the window exists, so window is set before start queues any
        // ui task.
        onUi(() -> window = new LauncherWindow(title, tagline, links, this::pressed));
    }

    public static void main(String[] args) throws Exception {
        // antialiased text in Swing components
        System.setProperty("awt.useSystemAAFontSettings", "on");
        Properties props = new Properties();
        // The resource name resolves relative to this class's package. A missing resource leaves
        // props empty, and every setting falls back to its default.
        try (InputStream in = Launcher.class.getResourceAsStream("launcher.properties")) {
            if (in != null) {
                props.load(in);
            }
        }
        new Launcher(props, args).start();
    }

    private void start() {
        ui(w -> {
            w.setStatus("Ready to play", "", false);
            w.setProgress(1.0);
            w.setClientVersion(null);
            w.setButton("PLAY", true);
            w.show();
        });
        // Announcements are fetched once. The server check runs immediately and then waits 60
        // seconds after each run finishes, so a slow connect stretches the period instead of
        // overlapping runs.
        background.execute(this::loadAnnouncements);
        background.scheduleWithFixedDelay(this::checkServer, 0, 60, TimeUnit.SECONDS);
    }

    private void pressed() {
        // The flag is set before the button-disable update is queued, so a second click that
        // arrives before that update runs is still dropped.
        if (playing) {
            return; // double click, ignore
        }
        playing = true;
        ui(w -> {
            w.setStatus("Starting " + title + "...", "", false);
            w.setButton("PLAY", false);
        });
        background.execute(this::play);
    }

    private void play() {
        try {
            // A negative progress from launch updates only the message and leaves the bar where it
            // was.
            if (runelite != null) {
                // once RuneLite is launched, hand over and get out of the way
                runelite.launch((msg, progress) -> ui(w -> {
                    w.setStatus(msg, "", false);
                    if (progress >= 0) {
                        w.setProgress(progress);
                    }
                }));
                ui(w -> w.setStatus("RuneLite is starting, see you in game!", "", false));
                // Keeps the final message on screen for 4 seconds before the JVM exits.
                Thread.sleep(4000);
                System.exit(0);
                return;
            }
            openClient();
        } catch (Exception e) {
            // Clearing the flag and re-enabling the button let the user retry after any launch or
            // open failure.
            playing = false;
            ui(w -> {
                w.setStatus("Couldn't open the client: " + e.getMessage(), "", true);
                w.setButton("PLAY", true);
            });
            return;
        }
        // give the client a moment to come up, then get out of the way
        try {
            // An interrupted sleep only means the exit comes sooner.
            Thread.sleep(1500);
        } catch (InterruptedException ignored) {
        }
        System.exit(0);
    }

    /**
     * Opens the game in an app-mode Chrome or Edge window when enabled and one
     * is installed, otherwise in the default browser.
     */
    private void openClient() throws IOException {
        // Falls back to openInBrowser when app mode is off or no candidate executable is found.
        if (appWindow) {
            Path browser = findAppBrowser();
            if (browser != null) {
                // a separate profile under ~/.belsavel keeps the app window apart
                // from the user's own browser
                Path profile = Paths.get(System.getProperty("user.home"), ".belsavel", "browser");
                // createDirectories does nothing if the profile folder already exists, so repeat
                // launches reuse it.
                Files.createDirectories(profile);
                // The process is started and not waited on; play exits the launcher shortly
                // afterwards. The origin argument gets the scheme, host and any explicit port of
                // gameUrl.
                new ProcessBuilder(browser.toString(),
                        "--app=" + gameUrl,
                        "--user-data-dir=" + profile,
                        "--unsafely-treat-insecure-origin-as-secure=" + origin(gameUrl),
                        "--window-size=1280,860",
                        "--no-first-run", "--no-default-browser-check").start();
                return;
            }
        }
        openInBrowser(gameUrl);
    }

    private static String origin(String url) {
        URI uri = URI.create(url);
        return uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }

    /** Looks for an installed Chrome or Edge that can open an app window. */
    private static Path findAppBrowser() {
        List<String> candidates = new ArrayList<>();
        // Candidate order sets preference. On Windows each present root is tried in the order
        // (x86), ProgramFiles, LOCALAPPDATA, with msedge.exe before chrome.exe in each. Other
        // systems use fixed paths under /Applications or /usr/bin.
        if (isWindows()) {
            String[] roots = {System.getenv("ProgramFiles(x86)"), System.getenv("ProgramFiles"),
                    System.getenv("LOCALAPPDATA")};
            for (String root : roots) {
                if (root != null) {
                    candidates.add(root + "\\Microsoft\\Edge\\Application\\msedge.exe");
                    candidates.add(root + "\\Google\\Chrome\\Application\\chrome.exe");
                }
            }
        } else if (isMac()) {
            candidates.add("/Applications/Google Chrome.app/Contents/MacOS/Google Chrome");
            candidates.add("/Applications/Microsoft Edge.app/Contents/MacOS/Microsoft Edge");
        } else {
            for (String name : new String[]{"google-chrome", "chromium", "chromium-browser", "microsoft-edge"}) {
                candidates.add("/usr/bin/" + name);
            }
        }
        // The first executable candidate wins; null means none was found.
        for (String candidate : candidates) {
            Path p = Paths.get(candidate);
            if (Files.isExecutable(p)) {
                return p;
            }
        }
        return null;
    }

    // ----------------------------------------------------------------- news

    private void loadAnnouncements() {
        // When no forums URL is set, the "more" action passed to the window is null.
        Runnable more = forumsUrl.isEmpty() ? null : browse(forumsUrl);
        List<LauncherWindow.Announcement> shown = new ArrayList<>();
        String empty = "No announcements yet.";
        if (newsFeed.isEmpty()) {
            empty = "Announcements are posted on the forums.";
        } else {
            try {
                // Any failure, whether the non-200 check in get or reading the body, leaves shown
                // empty and switches the empty-state message.
                shown = ForumFeed.read(get(newsFeed), 4, this::browse);
            } catch (Exception e) {
                empty = "Couldn't load announcements right now.";
            }
        }
        // Copied into final locals because the lambda cannot capture the reassigned shown and
        // empty.
        final List<LauncherWindow.Announcement> result = shown;
        final String message = empty;
        ui(w -> {
            w.setAnnouncements(result, message, more);
        });
    }

    // --------------------------------------------------------------- status

    private void checkServer() {
        // Returns without touching the window, so the server indicator keeps whatever state the
        // window starts with.
        if (serverHost == null || serverHost.isEmpty()) {
            return; // no server host configured
        }
        boolean online;
        try (Socket socket = new Socket()) {
            // A TCP connect within 4000 ms counts as online. Any exception, including an
            // unresolvable host or a timeout, counts as offline, and try-with-resources closes the
            // socket at once.
            socket.connect(new InetSocketAddress(serverHost, serverPort), 4000);
            online = true;
        } catch (Exception e) {
            online = false;
        }
        boolean result = online;
        ui(w -> w.setServer(result));
    }

    // -------------------------------------------------------------- linking

    private void addLink(List<LauncherWindow.Link> links, String label, String icon, String url) {
        // Blank URLs are skipped, and the stored URL is trimmed.
        if (!url.trim().isEmpty()) {
            links.add(new LauncherWindow.Link(label, icon, browse(url.trim())));
        }
    }

    /**
     * The returned action defers the open to the pool, so a click never blocks the event thread on
     * starting a browser. Failures are swallowed, and the click then has no visible effect.
     */
    private Runnable browse(String url) {
        return () -> background.execute(() -> {
            try {
                openInBrowser(url);
            } catch (Exception ignored) {
            }
        });
    }

    private static void openInBrowser(String url) throws IOException {
        // Desktop browsing is tried first; otherwise the platform's own URL opener command is
        // chosen from os.name.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI.create(url));
        } else if (isWindows()) {
            // fallback when Desktop browsing isn't available
            new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
        } else if (isMac()) {
            new ProcessBuilder("open", url).start();
        } else {
            new ProcessBuilder("xdg-open", url).start();
        }
    }

    // ----------------------------------------------------------------- http

    private String get(String url) throws IOException, InterruptedException {
        // Redirects are followed by the client, and only a final 200 is accepted; any other
        // status, even another 2xx, throws with the code and URL. The body is always decoded as
        // UTF-8.
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(30))
                        .header("User-Agent", "belsavel-launcher").build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " for " + url);
        }
        return response.body();
    }

    private static boolean isWindows() {
        // A missing os.name becomes "", so neither check matches and the /usr/bin and xdg-open
        // branches are used.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    private static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }
    // --------------------------------------------------------------------- ui

    private void ui(WindowTask task) {
        // The task receives window when it runs on the event thread, not when it is queued.
        SwingUtilities.invokeLater(() -> task.run(window));
    }

    private static void onUi(Runnable task) {
        try {
            // Checked exceptions are wrapped, so a failure while building the window aborts the
            // constructor.
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets ui tasks take the window as a parameter instead of reading the field themselves.
     */
    private interface WindowTask {
        void run(LauncherWindow window);
    }

}
