package clusterlist.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Clusters in the order they were added; a name is held once.
 */
public class ClusterList {
    private final List<ClusterObject> clusters = new ArrayList<ClusterObject>();

    public synchronized boolean addCluster(ClusterObject cluster) {
        if (getCluster(cluster.getName()) != null) {
            return false;
        }
        return clusters.add(cluster);
    }

    public synchronized ClusterObject getCluster(String name) {
        for (ClusterObject c : clusters) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** Replaces the cluster of the same name; false when there is none. */
    public synchronized boolean replaceCluster(ClusterObject cluster) {
        for (int i = 0; i < clusters.size(); i++) {
            if (clusters.get(i).getName().equals(cluster.getName())) {
                clusters.set(i, cluster);
                return true;
            }
        }
        return false;
    }

    /** A copy, safe to walk while others change the list. */
    public synchronized List<ClusterObject> getAllCluster() {
        return new ArrayList<ClusterObject>(clusters);
    }

    public synchronized int getClusterCount() {
        return clusters.size();
    }
}
