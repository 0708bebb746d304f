/*
 * Holds one server's name, public addresses, port, status, product, platform and version as fixed
 * at construction; only protocol can change afterwards.
 */
package clusterlist.data;

import java.util.Arrays;
import java.util.List;

/**
 * A server of a cluster, as its web manager reports it.
 */
public class ServerObject {
    private final String name;
    private final List<String> publicIPs;
    private final int port;
    private final int status;
    private final String product;
    private final String platform;
    private final String version;
    /**
     * Null until setProtocol is called.
     */
    private String protocol;

    public ServerObject(String name, String[] ips, int port, int status, String product, String platform,
                        String version) {
        this.name = name;
        // The array is cloned, so later changes to the caller's array don't show. Arrays.asList
        // gives a fixed-size list, so add or remove on getPublicIPList throws
        // UnsupportedOperationException, and a null array throws NullPointerException here.
        this.publicIPs = Arrays.asList(ips.clone());
        this.port = port;
        this.status = status;
        this.product = product;
        this.platform = platform;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getProduct() {
        return product;
    }

    public String getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getPortNumber() {
        return port;
    }

    public List<String> getPublicIPList() {
        return publicIPs;
    }

    public int getPublicIPCount() {
        return publicIPs.size();
    }

    public String getPublicIPAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getPublicIPCount() - 1.
        return publicIPs.get(index);
    }
}
