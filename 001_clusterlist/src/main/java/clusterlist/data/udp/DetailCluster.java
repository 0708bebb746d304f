package clusterlist.data.udp;

import clusterlist.data.ClusterObject;

/**
 * A cluster as one answer of its web manager described it, with the polling status it gave.
 */
public class DetailCluster {
    private final ClusterObject clsObj;
    private final String pollingStatus;

    public DetailCluster(ClusterObject clsObj, String pollingStatus) {
        this.clsObj = clsObj;
        this.pollingStatus = pollingStatus;
    }

    public ClusterObject getClsObj() {
        return clsObj;
    }

    public String getPollingStatus() {
        return pollingStatus;
    }

    public String getName() {
        return clsObj.getName();
    }
}
