package clusterlist.business;

import clusterlist.data.ClusterObject;
import clusterlist.data.DataCenter;
import clusterlist.data.ServerObject;
import clusterlist.data.udp.ClusterStatus;
import clusterlist.data.udp.UpdateTask;
import clusterlist.log.ClsWebmanagerLog;
import clusterlist.net.http.HttpException;
import clusterlist.net.http.ResponseAnalyzer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Keeps, per cluster, the address its web manager answered at and its polling status, and takes
 * the web managers' notifications on the UDP port of the settings.
 */
public class TaskCenter {
    private static TaskCenter instance = null;

    private final Map<String, InetAddress> connectIPs = new ConcurrentHashMap<String, InetAddress>();
    private final Map<String, ClusterStatus> statuses = new ConcurrentHashMap<String, ClusterStatus>();
    private DatagramSocket socket;

    public static synchronized TaskCenter getInstance() {
        if (instance == null) {
            instance = new TaskCenter();
        }
        return instance;
    }

    public void updateConnectIP(String clusterName, InetAddress connectIP) {
        connectIPs.put(clusterName, connectIP);
    }

    public InetAddress getConnectIP(String clusterName) {
        return connectIPs.get(clusterName);
    }

    public void updateClusterStatus(String clusterName, ClusterStatus status) {
        statuses.put(clusterName, status);
    }

    public ClusterStatus getClusterStatus(String clusterName) {
        return statuses.get(clusterName);
    }

    /**
     * Keeps the new polling status; when it is a status ("-1" is none) other than one kept before,
     * the cluster's property is fetched again.
     */
    public void updatePollingStatus(String clusterName, String pollingStatus) {
        ClusterStatus old = statuses.put(clusterName, new ClusterStatus(pollingStatus, System.currentTimeMillis()));
        if ("-1".equals(pollingStatus) || old == null || pollingStatus.equals(old.getPollingStatus())) {
            return;
        }
        ClusterObject cluster = DataCenter.getInstance().getCluster(clusterName);
        if (cluster == null) {
            return;
        }
        try {
            HttpRequestManager.getClusterProperty(createUpdateTask(cluster));
        } catch (HttpException e) {
            ClsWebmanagerLog.getInstance().writeLog(Level.WARNING, "cluster: {0} property not fetched: {1}",
                    clusterName, e.getMessage());
        }
    }

    private static InetAddress address(String text) {
        try {
            return text == null || text.trim().isEmpty() ? null : InetAddress.getByName(text.trim());
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * The task of polling one cluster: the connect address (else the management address), the
     * management address, the servers' public addresses, port and protocol.
     */
    public UpdateTask createUpdateTask(ClusterObject cluster) {
        InetAddress mgrIP = address(cluster.getManagementIP());
        InetAddress conIP = connectIPs.get(cluster.getName());
        Vector<InetAddress> pubIPs = new Vector<InetAddress>();
        for (ServerObject server : cluster.getServers()) {
            for (String ip : server.getPublicIPList()) {
                InetAddress a = address(ip);
                if (a != null) {
                    pubIPs.add(a);
                }
            }
        }
        ClusterStatus status = statuses.get(cluster.getName());
        return new UpdateTask(cluster.getName(), conIP != null ? conIP : mgrIP, mgrIP, cluster.getPortNumber(),
                pubIPs, null, status == null ? null : status.getPollingStatus(), 0, null,
                cluster.supportRealtime(), cluster.getProtocol());
    }

    /** Starts taking the web managers' notifications on the UDP port of the settings. */
    public synchronized void startListening() throws IOException {
        if (socket != null) {
            return;
        }
        socket = new DatagramSocket(DataCenter.getInstance().getConfigData().getUdpPort());
        Thread listener = new Thread(this::listen, "TaskCenter-udp");
        listener.setDaemon(true);
        listener.start();
    }

    private void listen() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                notified(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                        packet.getAddress());
            } catch (IOException | HttpException | RuntimeException e) {
                ClsWebmanagerLog.getInstance().writeLog(Level.WARNING, "notification failed: {0}", e.toString());
            }
        }
    }

    /**
     * A notification (ClusterName, MsgType, ResponseCode) from the web manager at sender: answered
     * through UDPResponse, the sender being the connect address. Returns the error code, -1 when
     * the cluster isn't registered.
     */
    int notified(String text, InetAddress sender) throws HttpException {
        ResponseAnalyzer notification = new ResponseAnalyzer(text);
        ClusterObject cluster = DataCenter.getInstance().getCluster(notification.getValueByName("ClusterName"));
        if (cluster == null) {
            return HttpRequestManager.ERRCODE_UPDATE_METHOD_ERR;
        }
        UpdateTask task = createUpdateTask(cluster);
        task.setConnectIP(sender);
        task.setMsgType(notification.getValueByName("MsgType"));
        task.setResponseCode(notification.getIntByName("ResponseCode"));
        return HttpRequestManager.getUDPResponse(task);
    }
}
