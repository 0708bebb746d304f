package clusterlist.data;

/**
 * What the register dialog asked for: one address and port (manual), a range of addresses
 * (automatic), or the addresses of a segment (address/mask), each over a range of ports.
 */
public class SearchCondition {
    private final boolean manual;
    private final boolean segment;
    private final boolean http;
    private final String beginIP;
    private final String endIP;
    private final int beginPort;
    private final int endPort;
    private final int mask;

    /** Manual: one address and port. */
    public SearchCondition(String ip, int port, boolean isHTTP) {
        this(true, false, ip, ip, port, port, 0, isHTTP);
    }

    /** Automatic: every address from beginIP to endIP. */
    public SearchCondition(String beginIP, String endIP, int beginPort, int endPort, boolean isHTTP) {
        this(false, false, beginIP, endIP, beginPort, endPort, 0, isHTTP);
    }

    /** Segment: every address of ip/mask. */
    public SearchCondition(String ip, int mask, int beginPort, int endPort, boolean isHTTP) {
        this(false, true, ip, ip, beginPort, endPort, mask, isHTTP);
    }

    private SearchCondition(boolean manual, boolean segment, String beginIP, String endIP, int beginPort,
                            int endPort, int mask, boolean http) {
        this.manual = manual;
        this.segment = segment;
        this.beginIP = beginIP;
        this.endIP = endIP;
        this.beginPort = beginPort;
        this.endPort = endPort;
        this.mask = mask;
        this.http = http;
    }

    public boolean isManualSearch() {
        return manual;
    }

    public boolean isSegmentSearch() {
        return segment;
    }

    public boolean isHTTP() {
        return http;
    }

    public String getProtocol() {
        return http ? "http" : "https";
    }

    public String getBeginIP() {
        return beginIP;
    }

    public String getEndIP() {
        return endIP;
    }

    public int getBeginPort() {
        return beginPort;
    }

    public int getEndPort() {
        return endPort;
    }

    /** The segment's address. */
    public String getIP() {
        return beginIP;
    }

    public int getMask() {
        return mask;
    }
}
