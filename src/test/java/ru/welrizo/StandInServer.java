/*
 * Runs the local server as a child Java process and reads its log, which tests poll to see what
 * the app sent. start launches the server only when ports 5050 and 443 are not both open, so the
 * first test starts it and later tests reuse it. log rereads the whole file on each call, and
 * lastCode scans it for confirmation codes.
 */
package ru.welrizo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the stand-in server of stubs/server once for the test JVM, as its own process.
 */
public final class StandInServer {
    public static final String LOG = "target/stand-in-server.log";
    private static Process process;

    public static synchronized void start() throws Exception {
        if (isOpen(5050) && isOpen(443)) {
            return;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        process = new ProcessBuilder(java, "stubs/server/TrackerServer.java", "target/stand-in.jks", "changeit",
                LOG, "stubs/server/tele2-numbers.txt")
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in-server.out")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits for at most 300 polls of 100 ms, about 30 s, for both ports, and returns either
        // way.
        for (int i = 0; i < 300 && !(isOpen(5050) && isOpen(443)); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean isOpen(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String log() {
        try {
            return new String(Files.readAllBytes(Paths.get(LOG)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped as unchecked so that log() can be called inside the BooleanSupplier lambdas
            // passed to idleUntil.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The last confirmation code the server made for a phone or e-mail.
     */
    public static String lastCode(String to) throws Exception {
        String code = null;
        for (String line : log().split("\n")) {
            if (line.startsWith("CODE " + to + " ")) {
                // Each match overwrites the last, so the latest line wins; the code is the line's
                // last space-separated word, and null is returned when no line matches.
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }
}
