package clusterlist.data;

import java.util.Properties;

/**
 * What the client tells the web managers about itself.
 */
public class PolicyData {
    private final String version;

    public PolicyData(Properties settings) {
        version = settings.getProperty("client.version").trim();
    }

    public String getVersion() {
        return version;
    }
}
