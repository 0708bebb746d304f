/*
 * Checks how HttpRequestManager.getClusterPropertyWithRetry walks a cluster's addresses and which
 * error code it passes back. It also checks how getUDPResponse reacts to a notification's response
 * code, and how TaskCenter.notified answers a notification from its sender. Each test binds small
 * JDK HttpServer instances on loopback addresses that share one fresh port, so a request's target
 * address shows which one the client tried. Every request is recorded in asked, and the servers
 * are stopped after each test.
 */
package clusterlist.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import clusterlist.Gui;
import clusterlist.data.ClusterObject;
import clusterlist.data.DataCenter;
import clusterlist.data.udp.UpdateTask;
import clusterlist.net.http.HttpException;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** getClusterPropertyWithRetry's order, the error codes passed on, UDPResponse and the notifications. */
public class RetryRulesTest {
    /**
     * The cluster name and port are filled in with String.format. The reply also carries
     * ServerVersion and polling status 5.
     */
    private static final String OK = "ErrorCode=0\nServerVersion=1\nCLMPollingStatus=5\n"
            + "ClusterList=%s,0,127.0.0.41,%d,0,c\n";
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Synchronized because the HttpServer handler threads append while the test thread reads.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set at the start of each test; answer, task and registered all use it, so it must be set
     * before they are called.
     */
    private int port;

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    @After
    public void stop() {
        servers.forEach(s -> s.stop(0));
    }

    /** A web manager at that address answering every request with the body. */
    private void answer(String address, String body) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(address, port), 0);
        s.createContext("/", ex -> {
            // A POST carries its parameters in the body and a GET in the query, so both are
            // recorded in the same form.
            String query = "POST".equals(ex.getRequestMethod())
                    ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : ex.getRequestURI().getQuery();
            // Entries read "address path query", so split(" ")[0] gives the address asked.
            asked.add(address + " " + ex.getRequestURI().getPath() + " " + query);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        servers.add(s);
    }

    private UpdateTask task(String name, String connect, String... publicIPs) throws Exception {
        Vector<InetAddress> pub = new Vector<>();
        for (String ip : publicIPs) {
            pub.add(InetAddress.getByName(ip));
        }
        return new UpdateTask(name, connect == null ? null : InetAddress.getByName(connect),
                InetAddress.getByName("127.0.0.41"), port, pub, null, null, 0, null, true, "http");
    }

    private ClusterObject registered(String name) {
        // Registering the cluster lets analyzeClusterList accept answers that name it.
        ClusterObject c = new ClusterObject(name, 0, "127.0.0.41", port, "", "1");
        c.setProtocol("http");
        DataCenter.getInstance().addCluster(c);
        return c;
    }

    @Test
    public void retryTriesTheManagementAddressThenThePublicOnesSkippingTheConnectAddress() throws Exception {
        port = Gui.freePort();
        registered("retry1");
        answer("127.0.0.41", "ErrorCode=2\n");
        answer("127.0.0.42", "ErrorCode=1\n");
        answer("127.0.0.43", String.format(OK, "retry1", port));
        assertEquals(0, HttpRequestManager.getClusterPropertyWithRetry(
                task("retry1", "127.0.0.42", "127.0.0.42", "127.0.0.43"), HttpRequestManager.ERRCODE_DEFAULT));
        assertEquals(List.of("127.0.0.41", "127.0.0.43"), asked.stream().map(a -> a.split(" ")[0]).toList());
        // A successful address becomes the new connect address, and its polling status, 5, is
        // stored.
        assertEquals(InetAddress.getByName("127.0.0.43"), TaskCenter.getInstance().getConnectIP("retry1"));
        assertEquals("5", TaskCenter.getInstance().getClusterStatus("retry1").getPollingStatus());
    }

    @Test
    public void theLastErrorCodeIsPassedOnAndTheClusterTurnsUnknown() throws Exception {
        port = Gui.freePort();
        registered("retry2");
        answer("127.0.0.41", "ErrorCode=1\n");
        answer("127.0.0.44", "ErrorCode=2\n");
        assertEquals(2, HttpRequestManager.getClusterPropertyWithRetry(task("retry2", null, "127.0.0.44"), -99));
        assertEquals(ClusterObject.STATUS_UNKNOWN, DataCenter.getInstance().getCluster("retry2").getStatus());
        assertEquals("-1", TaskCenter.getInstance().getClusterStatus("retry2").getPollingStatus());

        // only the connect address: nothing is asked and the given code comes back
        asked.clear();
        // The only address besides the connect address is the management address, which equals it
        // here. Nothing is left to try, so the given code comes back unchanged.
        assertEquals(-99, HttpRequestManager.getClusterPropertyWithRetry(task("retry2", "127.0.0.41"), -99));
        assertTrue(asked.isEmpty());

        // the last address does not answer: the failure is thrown
        try {
            HttpRequestManager.getClusterPropertyWithRetry(task("retry2", null, "127.0.0.45"), -99);
            fail("no exception");
        } catch (HttpException expected) {
            // as the callers expect
        }
    }

    @Test
    public void udpResponseIgnoresWhatTheWebManagerIgnoresOrWhenAnsweredCodeFails() throws Exception {
        port = Gui.freePort();
        registered("udp1");
        answer("127.0.0.46", "ErrorCode=3\n");
        UpdateTask ignored = task("udp1", "127.0.0.46", "127.0.0.47");
        ignored.setResponseCode(4);
        assertEquals(HttpRequestManager.ERRCODE_DATA_IGNORE, HttpRequestManager.getUDPResponse(ignored));
        assertEquals(1, asked.size());

        UpdateTask unanswered = task("udp1", "127.0.0.48", "127.0.0.47");
        unanswered.setResponseCode(4);
        assertEquals(HttpRequestManager.ERRCODE_DATA_IGNORE, HttpRequestManager.getUDPResponse(unanswered));

        // with response code 0 the other addresses are tried
        answer("127.0.0.41", String.format(OK, "udp1", port));
        assertEquals(0, HttpRequestManager.getUDPResponse(task("udp1", "127.0.0.48", "127.0.0.47")));
    }

    @Test
    public void notificationIsAnsweredFromItsSenderWithItsTypeAndCode() throws Exception {
        port = Gui.freePort();
        registered("notify1");
        answer("127.0.0.49", String.format(OK, "notify1", port));
        // The notification text uses the same Name=value lines. The request goes back to the
        // sender's address with the cluster name, message type and response code.
        assertEquals(0, TaskCenter.getInstance().notified("ClusterName=notify1\nMsgType=2\nResponseCode=7\n",
                InetAddress.getByName("127.0.0.49")));
        String request = asked.get(0);
        assertTrue(request, request.startsWith("127.0.0.49 /UDPResponse "));
        assertTrue(request, request.contains("ClusterName=notify1") && request.contains("MsgType=2")
                && request.contains("ResponseCode=7"));
        // For a cluster that is not registered the result is -1, and no connect address is
        // recorded.
        assertEquals(-1, TaskCenter.getInstance().notified("ClusterName=unknown1\nMsgType=2\nResponseCode=7\n",
                InetAddress.getByName("127.0.0.49")));
        assertNull(TaskCenter.getInstance().getConnectIP("unknown1"));
    }
}
