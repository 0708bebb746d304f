package clusterlist.data.udp;

import java.net.InetAddress;
import java.util.Vector;

/**
 * Holds the data of a cluster update.
 */
public class UpdateTask {

    /**
     * Cluster name.
     */
    private String clusterName = null;

    /**
     * polling status.
     */
    private String pollingStatus = null;
    
    /**
     * Connect Port.
     */
    private int port = 0;
    
    /**
     * Server version.
     */
    private String serverVersion = null;

    /**
     * Cluster connect IP.
     */
    private InetAddress connectIP = null;

    /**
     * Cluster manager IP.
     */
    private InetAddress mgrIP = null;

    /**
     * Cluster's public IPs.
     */
    private Vector<InetAddress> pubIPList = new Vector<InetAddress>();

    /**
     * responseCode.
     */
    private int responseCode = 0;
    
    /**
     * messageType.
     */
    private String msgType = null;

    /**
     * whether supportRealtime.
     */
    private boolean supportRealtime = false;

    /**
     * protocol.
     */
    private String protocol = null;
    
    /**
     * Default constructor.
     *
     */
    public UpdateTask() {
        
    }
    
    /**
     * Constructor.
     *
     * @param clsName  cluster name
     * @param conIP    connect IP of cluster
     * @param mgrIP    address of cluster manager
     * @param port     port number of cluster
     * @param pubIPList  Cluster's IP address list
     * @param version    server version 
     * @param status     polling status
     * @param stCode     response status code
     * @param type       message type
     * @param support    whether real time is supported
     * @param protocol   protocol
     */
    public UpdateTask(String clsName, InetAddress conIP, InetAddress mgrIP, int port,
                      Vector<InetAddress> pubIPList, String version, String status,
                      int stCode, String type, boolean support, String protocol) {
        // All arguments are stored as given, without checks, so null strings or addresses pass
        // straight through to the getters.
        this.clusterName = clsName;
        this.connectIP = conIP;
        this.mgrIP = mgrIP;
        this.port = port;
        // The caller's vector is kept by reference, so later changes to it show up in this task; a
        // null argument replaces the empty default list.
        this.pubIPList = pubIPList;
        this.serverVersion = version;
        this.pollingStatus = status;
        this.responseCode = stCode;
        this.msgType = type;
        this.supportRealtime = support;
        this.protocol = protocol;
    }

    /**
     * get the protocol.
     *
     * @return protocol the protocol
     */
    public String getProtocol() {
        // There is no setter for the protocol, so a task built with the default constructor always
        // returns null here.
        return protocol;
    }
    
    /**
     * get Cluster name.
     *
     * @return the cluster name
     */
    public String getClusterName() {
        return clusterName;    
    }

    /**
     * set Cluster name.
     *
     * @param clusterName  the cluster name
     */
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * get the IP address of cluster manager IP.
     *
     * @return the manager IP.
     */
    public InetAddress getMgrIP() {
        return mgrIP;
    }
    
    /**
     * set the IP address of cluster manager IP.
     *
     * @param mgrIP  the manager IP address.
     */
    public void setMgrIP(InetAddress mgrIP) {
        this.mgrIP = mgrIP;
    }

    /**
     * get the port number of HTTP protocol.
     *
     * @return the port number.
     */
    public int getPort() {
        return port;
    }

    /**
     * set the port number of HTTP protocol.
     *
     * @param port  the port number of HTTP protocol
     */
    public void setPort(int port) {
        // No range check is made; 0 is the value until a port is set.
        this.port = port;
    }

    /**
     * get the IP address list of the cluster.
     *
     * @return the IP address of the cluster.
     */
    public Vector<InetAddress> getPubIPList() {
        // Returns the held vector itself, so adding or removing entries changes this task; after
        // the default constructor it is empty, not null.
        return pubIPList;
    }

    /**
     * set the IP address list of the cluster.
     *
     * @param pubIPList  the IP address of the cluster.
     */
    public void setPubIPList(Vector<InetAddress> pubIPList) {
        // Stored by reference like the constructor argument; null is accepted.
        this.pubIPList = pubIPList;
    }

    /**
     * get the status string.
     *
     * @return the status string.
     */
    public String getPollingStatus() {
        return pollingStatus;
    }
    
    /**
     * set the status string.
     *
     * @param pollingStatus  the status string.
     */
    public void setPollingStatus(String pollingStatus) {
        this.pollingStatus = pollingStatus;
    }

    
    /**
     * get the server version.
     *
     * @return the server version.
     */
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * set the server version.
     *
     * @param serverVersion  the server version.
     */
    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }
    
    /**
     * get the status code.
     *
     * @return the status code.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * set the status code.
     *
     * @param responseCode  the status code.
     */
    public void setResponseCode(int responseCode) {
        // Stays 0 until set, in both constructors unless stCode says otherwise.
        this.responseCode = responseCode;
    }
    
    /**
     * get the message type.
     *
     * @return the message type.
     */
    public String getMsgType() {
        return msgType;
    }

    /**
     * set the message type.
     *
     * @param msgType  the message type.
     */
    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

   /**
     * Set connect IP.
     *
     * @param connectIP the connect IP.
     */
    public void setConnectIP(InetAddress connectIP) {
        this.connectIP = connectIP;
    }

    /**
     * Get connect IP.
     *
     * @return the connect IP.
     */
    public InetAddress getConnectIP() {
        return connectIP;
    }

    /**
     * get whether support real time.
     *
     * @return  the real time support status
     */
    public boolean isSupportRealtime() {
        return supportRealtime;
    }

    /**
     * Set support real time status
     *
     * @param support the  real time support status
     */
    public void setSupportRealtime(boolean support) {
        this.supportRealtime = support;
    }
}
