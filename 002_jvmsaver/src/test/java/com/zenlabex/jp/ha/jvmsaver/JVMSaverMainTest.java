/*
 * These tests start JVMSaverMain as a separate process on an Install directory and check its jobs
 * from outside. They cover startup and refusal of bad settings, starting and stopping an entry
 * through its monitor file, connecting by JMX port and by process name, and threshold actions and
 * recovery. They also cover a target that disappears, SIGTERM, and the stop message on the admin
 * port. Results are seen only through files, the log, exit values and whether the admin port is
 * bound. Each test gets its own Install, and tearDown kills its children.
 */
package com.zenlabex.jp.ha.jvmsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The daemon's jobs, each through JVMSaverMain started as its users start it. */
public class JVMSaverMainTest {
    private final Install install;

    public JVMSaverMainTest() throws IOException {
        install = new Install();
    }

    @After
    public void tearDown() {
        install.close();
    }

    /**
     * Builds a minimal entry; the JVM name is the monitor name plus "jvm", which the stat checks
     * rely on.
     */
    private String entry(String monname, String type, int port) {
        return "monname = " + monname + "\njvm.name = " + monname + "jvm\njvm.servertype = " + type
                + "\njvm.port = " + port;
    }

    /**
     * Commas on both sides keep one JVM name from matching inside another.
     */
    private void waitForStats(String jvmname) throws InterruptedException {
        assertTrue("memory stats of " + jvmname, Install.waitFor(20000,
                () -> install.read("log/ha/jra/jramemory0.stat").contains("," + jvmname + ",HEAP,")));
    }

    /**
     * Passes only when every line is present at once; on failure the message shows the whole
     * actions file.
     */
    private void assertActions(long millis, String... lines) throws InterruptedException {
        boolean ok = Install.waitFor(millis, () -> {
            String done = install.read("actions.txt");
            for (String l : lines) {
                if (!done.contains(l)) {
                    return false;
                }
            }
            return true;
        });
        assertTrue("actions " + String.join(" | ", lines) + " in [" + install.read("actions.txt") + "]", ok);
    }

    /**
     * No target listens on the entry's port, so this checks only what the daemon does before any
     * connect succeeds.
     */
    @Test
    public void startsWritesExitFileAndHoldsAdminPort() throws Exception {
        install.conf(Install.COMMON, entry("mon1", "sun", Install.freePort()));
        Process daemon = install.start();
        assertTrue(Install.waitFor(10000, () -> install.log().contains("JVM Monitor start.")));
        assertTrue(Install.waitFor(10000, () -> install.read("conf/exit").equals("0")));
        assertTrue(Files.exists(install.file("log/ha/jra/jraruntime0.stat")));
        assertTrue(daemon.isAlive());
        // Binding the admin port fails while the daemon holds it, so a failed bind counts as
        // success.
        assertTrue("admin.port is held", Install.waitFor(10000, () -> {
            try (ServerSocket s = new ServerSocket(install.adminPort)) {
                return false;
            } catch (IOException held) {
                return true;
            }
        }));
    }

    @Test
    public void refusesEntryWithoutNameAndMissingCommonSettings() throws Exception {
        // The entry has no jvm.name; the test expects exit value 4 and "2000" in conf/exit.
        install.conf(Install.COMMON, "monname = mon1\njvm.servertype = sun\njvm.port = 10001");
        Process daemon = install.start();
        assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
        assertEquals(4, daemon.exitValue());
        assertEquals("2000", install.read("conf/exit"));

        // Only a [jvm] section, with no common lines and no admin.port; the test expects exit
        // value 2 and "1000" in conf/exit.
        Files.writeString(install.file("conf/clp.conf"), "[jvm]\n" + entry("mon1", "sun", 10001) + "\n");
        daemon = install.start();
        assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
        assertEquals(2, daemon.exitValue());
        assertEquals("1000", install.read("conf/exit"));
    }

    @Test
    public void monitorFileStartsAndStopsTheEntry() throws Exception {
        int port = Install.freePort();
        install.target(port, "-Dcom.sun.management.jmxremote.authenticate=false");
        install.conf(Install.COMMON, entry("mon1", "sun", port));
        install.start();
        Path run = install.file("tmp/mon1_run");
        // Two seconds without the monitor file must not create the run file; monitoring starts
        // only after monitor() is called.
        Thread.sleep(2000);
        assertFalse(Files.exists(run));
        install.monitor("mon1");
        assertTrue(Install.waitFor(10000, () -> Files.exists(run)));
        waitForStats("mon1jvm");
        // Removing the monitor file must remove the run file and log the disconnect.
        Files.delete(install.file("tmp/mon1_mon"));
        assertTrue(Install.waitFor(10000, () -> !Files.exists(run)));
        assertTrue(Install.waitFor(10000, () -> install.log().contains("Disconnect from JVM.")));
    }

    @Test
    public void connectsBySunWithPasswordAndByLocalAndWritesStats() throws Exception {
        int port = Install.freePort();
        Path password = install.file("jmxremote.password");
        Files.writeString(password, "controlRole secret\n");
        // The JMX agent refuses a password file that others can read, so the permissions are set
        // to owner only.
        Files.setPosixFilePermissions(password, PosixFilePermissions.fromString("rw-------"));
        install.target(port, "-Dcom.sun.management.jmxremote.authenticate=true",
                "-Dcom.sun.management.jmxremote.password.file=" + password);
        // The local entry names no port; it is found by stubs.TargetApp in the running JVMs'
        // display names, which the target started above matches.
        install.conf(Install.COMMON + "\nmeasure.interval.gc = 15",
                entry("sun1", "sun", port) + "\njvm.user.id = controlRole\njvm.user.passwd = secret\nthread.count.check = 1",
                "monname = local1\njvm.name = local1jvm\njvm.servertype = local\njvm.processname = stubs.TargetApp");
        install.start();
        install.monitor("sun1");
        install.monitor("local1");
        waitForStats("sun1jvm");
        waitForStats("local1jvm");
        assertTrue(Install.waitFor(10000, () -> install.read("log/ha/jra/jrathread0.stat").contains(",sun1jvm,")));
        assertTrue(Install.waitFor(10000, () -> install.read("log/ha/jra/jragc0.stat").contains(",sun1jvm,")));
    }

    @Test
    public void crossingThresholdsRunsDownActionsAndRecoveryRunsUp() throws Exception {
        int port = Install.freePort();
        // The threads file starts at 40, equal to thread.count.threshold in the thread1 entry.
        Files.writeString(install.file("threads"), "40");
        install.target(port, "-Dcom.sun.management.jmxremote.authenticate=false");
        install.script("down");
        install.script("up");
        install.conf(Install.COMMON,
                entry("heap1", "sun", port) + "\nmemory.heap.threshold = 1\nmemory.heapgroup.action.down.runcommand = "
                        + install.script("heapdown") + " heap1\naction.down.runcommand = bin/down.sh",
                entry("thread1", "sun", port) + "\nthread.count.check = 1\nthread.count.threshold = 40"
                        + "\nthread.action.down.runcommand = " + install.script("threaddown")
                        + "\naction.down.runcommand = bin/down.sh\naction.up.runcommand = bin/up.sh");
        install.start();
        install.monitor("heap1");
        install.monitor("thread1");
        // Both entries must run their own down command and the common down action.
        assertActions(20000, "heapdown heap1", "threaddown", "down");
        assertTrue(install.log().contains("JVM state is changed [abnormal]"));
        // The test expects a line containing "12 heap1 " in tmp/clpjrashm.log.
        assertTrue(Install.waitFor(5000, () -> install.read("tmp/clpjrashm.log").contains("12 heap1 ")));
        // No recovery yet, so no up action may have run.
        assertFalse(install.read("actions.txt").contains("up"));

        // Setting the threads file to 0 must bring thread1 back and run its up action.
        Files.writeString(install.file("threads"), "0");
        assertActions(40000, "up");
    }

    @Test
    public void targetGoneRunsJvmDownActions() throws Exception {
        int port = Install.freePort();
        Process target = install.target(port, "-Dcom.sun.management.jmxremote.authenticate=false");
        install.script("down");
        install.conf(Install.COMMON, entry("mon1", "sun", port) + "\njvm.action.down.runcommand = "
                + install.script("jvmdown") + "\naction.down.runcommand = bin/down.sh");
        install.start();
        install.monitor("mon1");
        waitForStats("mon1jvm");
        // The target is killed after stats prove the connection worked, so only losing the JVM can
        // cause the actions.
        target.destroyForcibly().waitFor();
        assertActions(60000, "jvmdown", "down");
    }

    @Test
    public void sigtermStopsAndCleansUp() throws Exception {
        int port = Install.freePort();
        install.target(port, "-Dcom.sun.management.jmxremote.authenticate=false");
        install.conf(Install.COMMON, entry("mon1", "sun", port));
        Path pid = install.file("jra.pid");
        // The pid file exists before start so the test can check the daemon deletes it on exit.
        Files.createFile(pid);
        Process daemon = install.start();
        install.monitor("mon1");
        assertTrue(Install.waitFor(10000, () -> Files.exists(install.file("tmp/mon1_run"))));
        // On Unix, destroy sends SIGTERM, which must end the daemon and remove its pid, run and
        // monitor files.
        daemon.destroy();
        assertTrue(daemon.waitFor(60, TimeUnit.SECONDS));
        assertTrue(install.log().contains("JVM Monitor finish."));
        assertFalse(Files.exists(pid));
        assertFalse(Files.exists(install.file("tmp/mon1_run")));
        assertFalse(Files.exists(install.file("tmp/mon1_mon")));
    }

    @Test
    public void windowsStopsOnStopMessage() throws Exception {
        install.conf(Install.COMMON, entry("mon1", "sun", Install.freePort()));
        // stubs.WindowsHost wraps the daemon's main; no conf/exit file is expected in this mode.
        Process daemon = install.start("stubs.WindowsHost");
        assertTrue(Install.waitFor(10000, () -> install.log().contains("JVM Monitor start.")));
        assertEquals("", install.read("conf/exit"));
        // the start is logged before admin.port opens; a client that resets its connection is dropped
        assertTrue(Install.waitFor(10000, () -> {
            try (Socket s = new Socket("127.0.0.1", install.adminPort)) {
                // A zero linger closes with a reset, so this probe does not send the daemon any
                // data.
                s.setSoLinger(true, 0);
                return true;
            } catch (IOException notYet) {
                return false;
            }
        }));
        // Gives the daemon time to drop the probe connection before the real one arrives.
        Thread.sleep(500);
        // "stop" is sent in two writes 500 ms apart, so the daemon must join the message across
        // reads.
        try (Socket s = new Socket("127.0.0.1", install.adminPort); OutputStream out = s.getOutputStream()) {
            out.write("st".getBytes("UTF-8"));
            out.flush();
            Thread.sleep(500);
            out.write("op".getBytes("UTF-8"));
        }
        assertTrue(daemon.waitFor(60, TimeUnit.SECONDS));
        // A stop on the admin port must end the daemon with exit value 0.
        assertEquals(0, daemon.exitValue());
        assertTrue(install.log().contains("JVM Monitor finish."));
    }
}
