package clusterlist.data;

import java.util.Properties;

/**
 * The program's settings (clusterlist.properties).
 */
public class ConfigData {
    private final Properties settings;

    public ConfigData(Properties settings) {
        this.settings = settings;
    }

    private int getInt(String key) {
        return Integer.parseInt(settings.getProperty(key).trim());
    }

    /** The port the web managers' notifications arrive at. */
    public int getUdpPort() {
        return getInt("udp.port");
    }

    /** 1: a browser found on the search path; 2: the browser path set by the user. */
    public int getBrowserOpenMode() {
        return getInt("browser.open.mode");
    }

    public String getBrowserPath() {
        return settings.getProperty("browser.path", "").trim();
    }

    /** The protocol the register dialog offers first, "http" or "https". */
    public String getProtocol() {
        return settings.getProperty("protocol").trim();
    }

    /** Seconds between two polls of the registered clusters. */
    public int getPollingInterval() {
        return getInt("polling.interval");
    }
}
