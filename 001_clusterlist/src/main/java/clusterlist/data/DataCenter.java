package clusterlist.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the registered clusters and the settings, and tells its listeners when the clusters change.
 */
public class DataCenter {
    private static DataCenter instance = null;

    private final ClusterList clusters = new ClusterList();
    private ConfigData configData;
    private PolicyData policyData;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    public static synchronized DataCenter getInstance() {
        if (instance == null) {
            instance = new DataCenter();
        }
        return instance;
    }

    private DataCenter() {
        try {
            load(null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the settings from the given properties file, or the clusterlist.properties shipped
     * with the program when path is null.
     */
    public void load(Path path) throws IOException {
        Properties settings = new Properties();
        if (path == null) {
            try (InputStream in = DataCenter.class.getResourceAsStream("/clusterlist.properties")) {
                settings.load(in);
            }
        } else {
            try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                settings.load(in);
            }
        }
        configData = new ConfigData(settings);
        policyData = new PolicyData(settings);
    }

    public ConfigData getConfigData() {
        return configData;
    }

    public PolicyData getPolicyData() {
        return policyData;
    }

    /** Runs the listener after each change of the clusters. */
    public void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    private void changed() {
        for (Runnable r : listeners) {
            r.run();
        }
    }

    public List<ClusterObject> getAllCluster() {
        return clusters.getAllCluster();
    }

    public ClusterObject getCluster(String name) {
        return clusters.getCluster(name);
    }

    public boolean isRegistered(String name) {
        return clusters.getCluster(name) != null;
    }

    public boolean addCluster(ClusterObject cluster) {
        boolean added = clusters.addCluster(cluster);
        if (added) {
            changed();
        }
        return added;
    }

    /** Puts the new state of a registered cluster in place of the old one. */
    public boolean updateCluster(ClusterObject cluster) {
        boolean updated = clusters.replaceCluster(cluster);
        if (updated) {
            changed();
        }
        return updated;
    }

    public void setStatusUnknown(String name) {
        ClusterObject cluster = clusters.getCluster(name);
        if (cluster != null) {
            cluster.setStatusUnknown();
            changed();
        }
    }
}
