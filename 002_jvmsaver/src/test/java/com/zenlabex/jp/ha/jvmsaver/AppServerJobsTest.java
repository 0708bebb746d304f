/*
 * These tests run the daemon against a stubs.AppServer child that stands in for a WebLogic or
 * WebOTX server. Each test writes a control file the stub is given, starts the stub, writes
 * clp.conf and starts the daemon. It then creates the monitor file and polls the stat files, the
 * log and actions.txt while changing the control file. Install owns every child process, and
 * tearDown kills them all.
 */
package com.zenlabex.jp.ha.jvmsaver;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** WebLogic queue monitoring and WebOTX alive checks through the daemon, against the stand-ins. */
public class AppServerJobsTest {
    private final Install install;
    /**
     * A free port taken for each test instance; both the stub and jvm.port in the entry use it.
     */
    private final int port = Install.freePort();

    public AppServerJobsTest() throws IOException {
        install = new Install();
    }

    @After
    public void tearDown() {
        install.close();
    }

    /**
     * The stub gets its server type, the port and its other arguments. The method returns only
     * once the port answers, so the daemon's first connect does not fail.
     */
    private void appServer(String... args) throws IOException, InterruptedException {
        List<String> cmd = new java.util.ArrayList<>(List.of(Install.JAVA, "-Xmx64m", "-cp", Install.CP, "stubs.AppServer"));
        cmd.addAll(List.of(args));
        install.spawn(cmd);
        Install.waitForPort(port);
    }

    private boolean logged(long millis, String text) throws InterruptedException {
        return Install.waitFor(millis, () -> install.log().contains(text));
    }

    private boolean acted(long millis, String line) throws InterruptedException {
        return Install.waitFor(millis, () -> install.read("actions.txt").contains(line));
    }

    /**
     * True once "then" begins a line somewhere after the first "first" in actions.txt, which
     * checks the order of the two actions and not only that both ran.
     */
    private boolean actedAfter(long millis, String first, String then) throws InterruptedException {
        return Install.waitFor(millis, () -> {
            String done = install.read("actions.txt");
            int at = done.indexOf(first);
            return at >= 0 && done.indexOf("\n" + then, at) >= 0;
        });
    }

    /**
     * Creates the shared down and up scripts and returns a WebLogic entry with credentials,
     * work-manager checks for app1[wm1,wm2];app2 and the caller's checks appended. The
     * work-manager text must match what the stub is started with.
     */
    private String weblogicEntry(String checks) throws IOException {
        install.script("down");
        install.script("up");
        return "monname = wl1\njvm.name = wljvm\njvm.servertype = weblogic\njvm.port = " + port
                + "\njvm.user.id = weblogic\njvm.user.passwd = secret\nwl.wm.check = 1\nwl.work.manager = app1[wm1,wm2];app2"
                + "\naction.down.runcommand = bin/down.sh\naction.up.runcommand = bin/up.sh\n" + checks;
    }

    /**
     * Queue settings added to the common block; the 15 values match the other intervals in
     * Install.COMMON.
     */
    private static final String QUEUE = "\nwl.queue.measure.interval = 15\nwl.queue.average.interval = 15\nwl.queue.change.count = 1";

    /**
     * The backlog file starts at 0, below the pending threshold of 10, so the first samples are
     * normal.
     */
    @Test
    public void weblogicQueueStatsAndPendingThresholdRunActions() throws Exception {
        Files.writeString(install.file("backlog"), "0");
        appServer("weblogic", String.valueOf(port), install.file("backlog").toString(), "app1[wm1,wm2];app2",
                "weblogic", "secret");
        install.conf(Install.COMMON + QUEUE, weblogicEntry("wl.tp.pending.requests.chkthreshold = 1\n"
                + "wl.tp.pending.requests.threshold = 10\nwl.action.down.runcommand = " + install.script("wldown")));
        install.start();
        install.monitor("wl1");
        // The first 20 seconds cover connecting and the first measure; the later waits only need
        // the next files written.
        assertTrue(Install.waitFor(20000, () -> install.read("log/ha/jra/wlthreadpool0.stat").contains("wljvm")));
        assertTrue(Install.waitFor(5000, () -> install.read("log/ha/jra/wlworkmanager0.stat").contains("app1,wm2")
                && install.read("log/ha/jra/wlworkmanager0.stat").contains("app2,default")));
        assertTrue(Install.waitFor(10000, () -> install.read("log/ha/jra/jramemory0.stat").contains("wljvm,HEAP")));

        // A backlog of 20 is over the threshold of 10, so the WebLogic down command and then the
        // common down action must run.
        Files.writeString(install.file("backlog"), "20");
        assertTrue(acted(40000, "wldown") && acted(1000, "down"));
        Files.writeString(install.file("backlog"), "0");
        // After the backlog returns to 0, "up" must appear on a line after "down".
        assertTrue(actedAfter(40000, "down", "up"));
    }

    @Test
    public void weblogicAveragesRunAverageActions() throws Exception {
        // The backlog is 30, over the average threshold of 10 from the first sample, so the
        // average down command is expected without a change.
        Files.writeString(install.file("backlog"), "30");
        appServer("weblogic", String.valueOf(port), install.file("backlog").toString(), "app1[wm1,wm2];app2",
                "weblogic", "secret");
        install.script("avgdown");
        install.script("avgup");
        install.conf(Install.COMMON + QUEUE, weblogicEntry("wl.tp.pending.requests.avg.chkthreshold = 1\n"
                + "wl.tp.pending.requests.avg.threshold = 10\nwl.action.down.runcommand.average = bin/avgdown.sh\n"
                + "wl.action.up.runcommand.average = bin/avgup.sh"));
        install.start();
        install.monitor("wl1");
        assertTrue(acted(40000, "avgdown"));
        Files.writeString(install.file("backlog"), "0");
        // The up command waits for the average to fall back; the wait is longer than for the down
        // command.
        assertTrue(acted(60000, "avgup"));
    }

    @Test
    public void webotxStatsAndFailedAliveCheckIsLogged() throws Exception {
        // The alive file exists from the start, so the stub is in its passing state when the
        // daemon connects.
        Files.writeString(install.file("alive"), "");
        appServer("webotx", String.valueOf(port), install.file("alive").toString());
        install.conf(Install.COMMON, "monname = otx1\njvm.name = otxjvm\njvm.servertype = webotx\njvm.port = " + port
                + "\nthread.count.check = 1");
        install.start();
        install.monitor("otx1");
        assertTrue(Install.waitFor(20000, () -> install.read("log/ha/jra/jramemory0.stat").contains("otxjvm,HEAP")));
        assertTrue(Install.waitFor(5000, () -> install.read("log/ha/jra/jrathread0.stat").contains("otxjvm")
                && install.read("log/ha/jra/jragc0.stat").contains("otxjvm")));
        // Deleting the alive file is what must produce the not-alive notification that the daemon
        // logs.
        Files.delete(install.file("alive"));
        assertTrue(logged(10000, "otxjvm:Notification received.ObjectName=WebOTX:type=AliveCheck,"
                + "type=nec.webotx.monitor.alivecheck.not-alive,message=failed."));
    }
}
