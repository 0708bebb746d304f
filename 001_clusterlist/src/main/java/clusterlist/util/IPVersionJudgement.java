/*
 * Tells whether any network interface that is up carries an IPv4 or an IPv6 address, scanning the
 * interfaces afresh on each call.
 */
package clusterlist.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether this machine has IPv4 and IPv6: an address of that version on an interface that is up.
 */
public class IPVersionJudgement {

    /**
     * The first matching address ends the scan; a SocketException while listing is taken as no
     * support.
     */
    private static boolean has(Class<? extends InetAddress> version) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (version.isInstance(a)) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }

    public boolean SupportIPV4() {
        return has(Inet4Address.class);
    }

    /**
     * Inet6Address covers every IPv6 address, loopback ::1 included, so an up loopback interface
     * counts.
     */
    public boolean SupportIPV6() {
        return has(Inet6Address.class);
    }
}
