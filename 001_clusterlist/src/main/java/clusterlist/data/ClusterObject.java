/*
 * Holds one registered cluster's name, status, management address and port, comment, protocol and
 * server list. Status changes only through setStatusUnknown, and realtime support follows from
 * whether a server version was given.
 */
package clusterlist.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A registered cluster: its web manager's address, its status and its servers.
 */
public class ClusterObject {
    /** The status of a cluster whose web manager can't be reached. */
    public static final int STATUS_UNKNOWN = -1;

    private final String name;
    /**
     * Not final, because setStatusUnknown overwrites it with STATUS_UNKNOWN.
     */
    private int status;
    private String managementIP;
    private final int managementPort;
    private final String comment;
    private final String serverVersion;
    /**
     * Null until setProtocol is called.
     */
    private String protocol;
    private final List<ServerObject> servers = new ArrayList<ServerObject>();

    public ClusterObject(String name, int status, String managementIP, int managementPort, String comment,
                         String serverVersion) {
        this.name = name;
        this.status = status;
        // A null address becomes "" here, so an isEmpty check on it works after construction;
        // setManagementIP stores its argument as given.
        this.managementIP = managementIP == null ? "" : managementIP;
        this.managementPort = managementPort;
        this.comment = comment == null ? "" : comment;
        this.serverVersion = serverVersion;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getManagementIP() {
        return managementIP;
    }

    public void setManagementIP(String managementIP) {
        this.managementIP = managementIP;
    }

    public int getPortNumber() {
        return managementPort;
    }

    public String getComment() {
        return comment;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void addServer(ServerObject server) {
        servers.add(server);
    }

    public List<ServerObject> getServers() {
        // Returns the live internal list, not a copy: servers added afterwards show up through it,
        // and callers can change it.
        return servers;
    }

    /**
     * A web manager that answers with its ServerVersion sends realtime notifications.
     */
    public boolean supportRealtime() {
        return serverVersion != null;
    }

    public void setStatusUnknown() {
        status = STATUS_UNKNOWN;
    }
}
