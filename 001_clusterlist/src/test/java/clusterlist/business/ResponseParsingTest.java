/*
 * Checks how HttpRequestManager and ResponseAnalyzer turn the web manager's line-based answers
 * into server and cluster objects. Answers are "Name=value" lines, and list values are
 * comma-separated fields. The tests build these texts directly and call the static parsing
 * methods, so no web manager runs. The client is still started, because analyzeClusterList looks
 * up registered clusters in DataCenter.
 */
package clusterlist.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import clusterlist.Gui;
import clusterlist.data.ClusterObject;
import clusterlist.data.DataCenter;
import clusterlist.data.ServerObject;
import clusterlist.data.udp.DetailCluster;
import clusterlist.net.http.ResponseAnalyzer;

import org.junit.BeforeClass;
import org.junit.Test;

/** HttpRequestManager's reading of the web manager's answers. */
public class ResponseParsingTest {

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    @Test
    public void serverFieldsWithThePortLastAndAnEmptyAddressList() {
        ServerObject s = HttpRequestManager.analyzeServer(
                "s1,1,Linux,Cluster,1.0,10.0.0.1|10.0.0.2,extra,29003".split(",", -1), "https");
        assertEquals("s1", s.getName());
        assertEquals(1, s.getStatus());
        assertEquals("Linux", s.getPlatform());
        assertEquals("Cluster", s.getProduct());
        assertEquals(29003, s.getPortNumber());
        assertEquals(2, s.getPublicIPCount());
        assertEquals("10.0.0.2", s.getPublicIPAt(1));
        assertEquals("https", s.getProtocol());

        // An empty address field yields no addresses rather than one empty address.
        ServerObject none = HttpRequestManager.analyzeServer("s2,0,Linux,Cluster,1.0,,80".split(",", -1), "http");
        assertEquals(0, none.getPublicIPCount());
        assertEquals(80, none.getPortNumber());
    }

    @Test
    public void clusterListWithItsServersRealtimeAndABlankManagementAddress() {
        // The fifth ClusterList field, 2, is the server count. Only a and b are taken, and the
        // third ServerList line, c, is left out, as the size check below shows.
        ResponseAnalyzer realtime = new ResponseAnalyzer("ErrorCode=0\nServerVersion=2\nCLMPollingStatus=7\n"
                + "ClusterList=parse1,0,,29003,2,the comment\nServerList=a,0,L,P,1,10.0.0.1,29003\n"
                + "ServerList=b,2,L,P,1,,29003\nServerList=c,0,L,P,1,10.0.0.3,29003\n");
        // A null name accepts whichever cluster the answer names. The empty management field falls
        // back to the address asked, 127.0.0.1.
        DetailCluster d = HttpRequestManager.analyzeClusterList(realtime, null, "127.0.0.1", 29003, "http");
        ClusterObject c = d.getClsObj();
        assertEquals("parse1", d.getName());
        assertEquals("7", d.getPollingStatus());
        assertTrue(c.supportRealtime());
        assertEquals("the comment", c.getComment());
        assertEquals("127.0.0.1", c.getManagementIP());
        assertEquals(2, c.getServers().size());
        assertEquals("b", c.getServers().get(1).getName());
        assertEquals("http", c.getProtocol());

        // without ServerVersion: no realtime, polling status -1
        ResponseAnalyzer plain = new ResponseAnalyzer("ErrorCode=0\nCLMPollingStatus=7\n"
                + "ClusterList=parse2,0,10.0.0.9,29003,0,ignored\n");
        DetailCluster p = HttpRequestManager.analyzeClusterList(plain, "parse2", "127.0.0.1", 1, "http");
        assertFalse(p.getClsObj().supportRealtime());
        assertEquals("-1", p.getPollingStatus());
        assertEquals("10.0.0.9", p.getClsObj().getManagementIP());
    }

    @Test
    public void anotherClustersNameMarksTheRegisteredOneUnknown() {
        ResponseAnalyzer other = new ResponseAnalyzer("ErrorCode=0\nServerVersion=2\nCLMPollingStatus=1\n"
                + "ClusterList=someoneelse,0,127.0.0.1,1,0,x\n");
        // The answer names a different cluster. When the requested name is not registered, the
        // result is null.
        assertNull(HttpRequestManager.analyzeClusterList(other, "notregistered1", "127.0.0.1", 1, "http"));
        ClusterObject registered = new ClusterObject("registered1", 0, "127.0.0.1", 1, "", "2");
        registered.setProtocol("http");
        DataCenter.getInstance().addCluster(registered);
        // For a registered name the same mismatch still gives a result, with that cluster marked
        // Unknown.
        DetailCluster d = HttpRequestManager.analyzeClusterList(other, "registered1", "127.0.0.1", 1, "http");
        assertEquals(ClusterObject.STATUS_UNKNOWN, d.getClsObj().getStatus());
    }

    @Test
    public void answerFieldsArraysAndStructures() {
        // The line "List=x=1" splits at the first "=" only, so the value keeps "x=1". A repeated
        // name gives the first value through getValueByName and all values in order through
        // getArrayToString.
        ResponseAnalyzer a = new ResponseAnalyzer("ErrorCode=3\nList=x=1\nList=y\nEmpty=\n");
        assertEquals(3, a.getIntByName("ErrorCode"));
        assertEquals(-1, a.getIntByName("Missing"));
        assertNull(a.getValueByName("Missing"));
        assertEquals("x=1", a.getValueByName("List"));
        assertArrayEquals(new String[] { "x=1", "y" }, a.getArrayToString("List"));
        assertArrayEquals(new String[0], a.getArrayToString("Missing"));
        // An empty value gives one empty field, not an empty array. Inner empty fields are kept in
        // the same way, as in "a,,b".
        assertArrayEquals(new String[] { "" }, a.analyzeStructureToString(a.getValueByName("Empty")));
        assertArrayEquals(new String[] { "a", "", "b" }, a.analyzeStructureToString("a,,b"));
    }
}
