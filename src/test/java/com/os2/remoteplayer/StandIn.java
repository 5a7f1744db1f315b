/*
 * Runs the node server as a child process, with a daemon thread appending every printed line to
 * lines, and passes commands to it through its standard input. The constructor blocks until the
 * process prints ready, so tests can send and check lines right away.
 */
package com.os2.remoteplayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The media server's stand-in, stubs/server.js, run for the tests: its output lines are kept. */
class StandIn {
    /**
     * Copy-on-write, so the test thread can scan the list while the reader thread appends to it.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;
    private final PrintWriter input;

    StandIn() throws Exception {
        // Error output is merged in, so a failed start lists the process's errors in the
        // exception.
        process = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true).start();
        input = new PrintWriter(process.getOutputStream(), true);
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread(() -> output.lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        // Polls up to 300 times at 100 ms, about 30 seconds in all.
        for (int i = 0; i < 300 && !lines.contains("ready"); i++) {
            Thread.sleep(100);
        }
        if (!lines.contains("ready")) {
            throw new IllegalStateException("The stand-in did not start: " + lines);
        }
    }

    /** Sends message to the TV with this code, as event "boton_<code>". */
    void send(String code, String message) {
        input.println(code + " " + message);
    }

    /** Whether the stand-in prints this line within the seconds, the main looper running meanwhile. */
    boolean received(String line, double seconds) throws InterruptedException {
        return Start.idleUntil(() -> lines.contains(line), seconds);
    }

    void stop() throws InterruptedException {
        process.destroy();
        // Waiting for exit means that a new StandIn only starts once this process is gone.
        process.waitFor();
    }
}
