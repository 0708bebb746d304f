/*
 * Builds a temporary install directory with conf, tmp and bin, and writes clp.conf and action
 * scripts into it. It starts JVMSaverMain and its target JVMs as child processes and records each
 * one so close can kill them all. The static helpers find free ports and poll for conditions,
 * because the daemon works in separate processes and writes its results to files over time.
 */
package com.zenlabex.jp.ha.jvmsaver;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A sample install directory for JVMSaverMain, the daemon and its target JVMs as child processes.
 */
class Install implements AutoCloseable {
    /**
     * Children run with the same Java and class path as the tests, so the stubs classes are found.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    static final String CP = System.getProperty("java.class.path");

    final Path dir;
    final Path actions;
    /**
     * Written into clp.conf by conf, and probed by tests to see whether the daemon holds it.
     */
    final int adminPort = freePort();
    /**
     * Every spawned process, in start order; its size also numbers the output files.
     */
    private final List<Process> children = new ArrayList<>();

    Install() throws IOException {
        dir = Files.createTempDirectory("jra");
        Files.createDirectories(dir.resolve("conf"));
        Files.createDirectories(dir.resolve("tmp"));
        Files.createDirectories(dir.resolve("bin"));
        actions = dir.resolve("actions.txt");
    }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket and returns the number.
     */
    static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes clp.conf: the common lines, the admin port and one [jvm] section per entry. */
    void conf(String common, String... entries) throws IOException {
        // The common lines come first, then admin.port, then one [jvm] section per entry.
        StringBuilder sb = new StringBuilder(common).append("\nadmin.port = ").append(adminPort).append('\n');
        for (String e : entries) {
            sb.append("[jvm]\n").append(e).append('\n');
        }
        Files.writeString(dir.resolve("conf/clp.conf"), sb.toString());
    }

    /**
     * Short intervals and single counts, so state changes show up within the tests' waits.
     */
    static final String COMMON = "log.level = DEBUG\nmeasure.interval.value = 15\nmeasure.interval.gc = 15\n"
            + "change.count = 1\nconnect.wait = 15\nconnect.retry = 1\nmeasure.retry = 1";

    /** Writes bin/<name>.sh, which appends its name and arguments to actions.txt; returns its path. */
    String script(String name) throws IOException {
        Path script = dir.resolve("bin/" + name + ".sh");
        // Each run appends "name args" as a line, so tests can check by name which actions ran and
        // in what order.
        Files.writeString(script, "#!/bin/sh\necho \"" + name + " $*\" >> " + actions + "\n");
        script.toFile().setExecutable(true);
        return script.toString();
    }

    /**
     * Any prefix goes before JVMSaverMain's class name, so a wrapper main such as
     * stubs.WindowsHost can launch the daemon. native.dir supplies the library path.
     */
    Process start(String... mainPrefix) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-Djava.library.path=" + System.getProperty("native.dir"),
                "-cp", CP));
        cmd.addAll(Arrays.asList(mainPrefix));
        cmd.addAll(List.of(JVMSaverMain.class.getName(), dir.toString(), dir.resolve("jra.pid").toString()));
        return spawn(cmd);
    }

    /** The monitored application with its JMX port and extra JVM options, once that port answers. */
    Process target(int port, String... options) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-Xmx64m", "-XX:+UseSerialGC"));
        // A port of zero or less starts the target without remote JMX; options can still set it up
        // another way.
        if (port > 0) {
            cmd.addAll(List.of("-Dcom.sun.management.jmxremote.port=" + port,
                    "-Dcom.sun.management.jmxremote.ssl=false"));
        }
        cmd.addAll(Arrays.asList(options));
        // The target gets the path of the threads file, which tests write to change its behaviour.
        cmd.addAll(List.of("-cp", CP, "stubs.TargetApp", dir.resolve("threads").toString()));
        Process p = spawn(cmd);
        if (port > 0) {
            waitForPort(port);
        }
        return p;
    }

    /** Waits until something listens on the port, so that the daemon's first connect finds it. */
    static void waitForPort(int port) throws InterruptedException {
        // Waits up to 20 seconds, trying a fresh connection every 100 ms.
        waitFor(20000, () -> {
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (IOException notYet) {
                return false;
            }
        });
    }

    Process spawn(List<String> cmd) throws IOException {
        // Output and errors of child N go to outN.txt in the install directory.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(dir.toFile(), "out" + children.size() + ".txt")).start();
        children.add(p);
        return p;
    }

    Path file(String name) {
        return dir.resolve(name);
    }

    String read(String name) {
        try {
            Path p = dir.resolve(name);
            // A missing or unreadable file reads as "", so polls can start before the daemon
            // creates the file.
            return Files.exists(p) ? Files.readString(p) : "";
        } catch (IOException e) {
            return "";
        }
    }

    String log() {
        return read("log/ha/jra/jragent0.log");
    }

    void monitor(String monname) throws IOException {
        // The file tmp/<monname>_mon asks the daemon to monitor that entry; createFile fails if it
        // already exists.
        Files.createFile(dir.resolve("tmp/" + monname + "_mon"));
    }

    /**
     * Polls every 100 ms and checks once more after the deadline, so a condition met during the
     * last sleep still counts.
     */
    static boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    @Override
    public void close() {
        for (Process p : children) {
            // Kills the children without waiting for them to end.
            p.destroyForcibly();
        }
    }
}
