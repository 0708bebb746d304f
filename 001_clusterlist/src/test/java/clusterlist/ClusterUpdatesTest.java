/*
 * Checks that a registered cluster's row in the main table keeps up with its web manager through
 * four paths: polling, realtime notification, moving to another address of the cluster, and a
 * cluster reported down. Each test writes a cluster file, starts a web manager process on its own
 * loopback address and a fresh port, and registers the cluster. It then edits the file or kills
 * the process and waits for the table text to change. The client is started once for the whole JVM
 * by Gui.start, and its settings poll every 4 s.
 */
package clusterlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import clusterlist.business.TaskCenter;
import clusterlist.data.ClusterObject;
import clusterlist.data.DataCenter;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** Registered clusters stay current: polling, realtime notifications, retry over a cluster's other addresses. */
public class ClusterUpdatesTest {

    /**
     * Gui.start returns at once if an earlier test class already started the client, so every
     * class can call it.
     */
    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    private static void register(String ip, int port) throws Exception {
        // The registration must report success; the message prefix is the only check made on it.
        assertTrue(ClusterListJobsTest.manual(ip, String.valueOf(port), false).startsWith("Registered the cluster "));
    }

    /**
     * Returns true as soon as the table text contains the given text, or false once the time runs
     * out.
     */
    private static boolean shows(long millis, String text) throws InterruptedException {
        return Gui.waitFor(millis, () -> {
            try {
                // An exception while reading the table counts as "not shown yet", so the wait
                // keeps polling instead of failing.
                return Gui.table().contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Rewrites the whole file with every occurrence of from replaced, so from must be unique in
     * the file or several lines change together.
     */
    private static void edit(Path file, String from, String to) throws Exception {
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    @Test
    public void clusterWithoutRealtimeIsPolled() throws Exception {
        // A new port and a new 127.0.0.x address per test keep the clusters of different tests
        // apart in the shared client.
        int port = Gui.freePort();
        Path file = Gui.cluster("poll1", "127.0.0.30", port, "");
        Gui.webManager("127.0.0.30", port, file, false);
        register("127.0.0.30", port);
        assertTrue(shows(5000, "poll1 | Normal | 127.0.0.30:" + port + " | poll1 comment"));
        // With no server.version line the cluster is only polled, so both edits can reach the
        // table only through polling.
        edit(file, "poll1 comment", "poll1 changed");
        // Matching "status=0\nmanager" changes only the cluster's own status, because
        // server.srv1.status=0 is followed by a server line and not by manager.ip. Status 2 is
        // expected to show as Error.
        edit(file, "status=0\nmanager", "status=2\nmanager");
        // 10 s is more than two 4 s polling intervals.
        assertTrue(shows(10000, "poll1 | Error | 127.0.0.30:" + port + " | poll1 changed"));
    }

    @Test
    public void realtimeClusterShowsAChangeAtOnce() throws Exception {
        int port = Gui.freePort();
        // The extra server.version line is the only difference from the polled cluster above.
        Path file = Gui.cluster("rt1", "127.0.0.31", port, "server.version=1.0\n");
        Gui.webManager("127.0.0.31", port, file, false);
        register("127.0.0.31", port);
        assertTrue(shows(5000, "rt1 | Normal"));
        edit(file, "rt1 comment", "rt1 notified");
        // sooner than the polling interval of 4 s
        assertTrue(shows(2500, "rt1 | Normal | 127.0.0.31:" + port + " | rt1 notified"));
    }

    @Test
    public void anotherAddressOfTheClusterTakesOverThenNoneLeavesItUnknown() throws Exception {
        int port = Gui.freePort();
        Path file = Gui.cluster("fail1", "127.0.0.32", port, "server.version=1.0\nserver.srv1.ips=127.0.0.33\n");
        Process first = Gui.webManager("127.0.0.32", port, file, false);
        Process second = Gui.webManager("127.0.0.33", port, file, false);
        register("127.0.0.32", port);
        assertTrue(shows(5000, "fail1 | Normal"));
        first.destroyForcibly().waitFor();
        assertTrue(Gui.waitFor(15000, () -> "127.0.0.33".equals(
                String.valueOf(TaskCenter.getInstance().getConnectIP("fail1")).replace("/", ""))));
        // Status 0, shown as Normal, means the move to the second address kept the cluster
        // healthy.
        assertEquals(0, DataCenter.getInstance().getCluster("fail1").getStatus());
        // With both addresses gone, no address answers, and the status must end as Unknown.
        second.destroyForcibly().waitFor();
        assertTrue(shows(15000, "fail1 | Unknown"));
        assertEquals(ClusterObject.STATUS_UNKNOWN, DataCenter.getInstance().getCluster("fail1").getStatus());
    }

    @Test
    public void clusterMarkedDownShowsUnknown() throws Exception {
        int port = Gui.freePort();
        Path file = Gui.cluster("down1", "127.0.0.34", port, "server.version=1.0\n");
        Gui.webManager("127.0.0.34", port, file, false);
        register("127.0.0.34", port);
        assertTrue(shows(5000, "down1 | Normal"));
        // The line is appended rather than replaced. The row is expected to turn Unknown within 15
        // s even though the web manager keeps answering.
        Files.writeString(file, Files.readString(file) + "clusterpro.status=1\n");
        assertTrue(shows(15000, "down1 | Unknown"));
    }
}
