package clusterlist.data.udp;

/**
 * A cluster's polling status and when it was taken.
 */
public class ClusterStatus {
    private final String pollingStatus;
    private final long time;

    public ClusterStatus(String pollingStatus, long time) {
        this.pollingStatus = pollingStatus;
        this.time = time;
    }

    public String getPollingStatus() {
        return pollingStatus;
    }

    public long getTime() {
        return time;
    }
}
