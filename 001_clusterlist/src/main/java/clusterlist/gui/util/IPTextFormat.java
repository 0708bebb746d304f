package clusterlist.gui.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field's document for an IP address, and the parsing and comparing of addresses.
 * An address as an array is 4 bytes (IPv4) or 16 bytes (IPv6), each an int from 0 to 255.
 */
@SuppressWarnings("serial")
public class IPTextFormat extends PlainDocument {
    /** IPv4 and IPv6 text. */
    public static final int FmtIP6 = 1;

    private final int format;
    private final int maxLength;

    public IPTextFormat(int format, int maxLength) {
        this.format = format;
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null || getLength() + str.length() > maxLength) {
            return;
        }
        String allowed = format == FmtIP6 ? "0123456789.:abcdefABCDEF" : "0123456789.";
        for (char c : str.toCharArray()) {
            if (allowed.indexOf(c) < 0) {
                return;
            }
        }
        super.insertString(offset, str, attr);
    }

    /** Whether the text is an address of the format: FmtIP6 takes IPv4 and IPv6, others IPv4 only. */
    public static boolean isValid(String text, int format) {
        int[] ip = getIPArray(text);
        return ip != null && (format == FmtIP6 || ip.length == 4);
    }

    /** The address in its plain form: dotted IPv4, or IPv6 in lower case with the longest zero run as "::". */
    public static String formatAddress(String text) {
        int[] ip = getIPArray(text);
        if (ip == null) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        if (ip.length == 4) {
            for (int i = 0; i < 4; i++) {
                sb.append(i > 0 ? "." : "").append(ip[i]);
            }
            return sb.toString();
        }
        int[] groups = new int[8];
        int runStart = -1, runLength = 0;
        for (int i = 0, start = -1; i < 8; i++) {
            groups[i] = ip[2 * i] << 8 | ip[2 * i + 1];
            start = groups[i] == 0 ? (start < 0 ? i : start) : -1;
            if (start >= 0 && i - start + 1 > runLength) {
                runStart = start;
                runLength = i - start + 1;
            }
        }
        if (runLength < 2) {
            runStart = -1;
        }
        for (int i = 0; i < 8; i++) {
            if (i == runStart) {
                sb.append("::");
                i += runLength - 1;
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
                sb.append(':');
            }
            sb.append(Integer.toHexString(groups[i]));
        }
        return sb.toString();
    }

    /** The bytes of the address, null when the text is no address. */
    public static int[] getIPArray(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        return s.indexOf(':') >= 0 ? parseIPv6(s) : parseIPv4(s);
    }

    private static int[] parseIPv4(String s) {
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        int[] ip = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("[0-9]{1,3}")) {
                return null;
            }
            ip[i] = Integer.parseInt(parts[i]);
            if (ip[i] > 255) {
                return null;
            }
        }
        return ip;
    }

    private static int[] parseIPv6(String s) {
        int gap = s.indexOf("::");
        if (gap >= 0 && s.indexOf("::", gap + 1) >= 0) {
            return null;
        }
        String head = gap >= 0 ? s.substring(0, gap) : s;
        String tail = gap >= 0 ? s.substring(gap + 2) : "";
        int[] front = groups(head, gap < 0);
        int[] back = groups(tail, true);
        if (front == null || back == null) {
            return null;
        }
        int count = front.length + back.length;
        if (gap < 0 ? count != 16 : count > 14) {
            return null;
        }
        int[] ip = new int[16];
        System.arraycopy(front, 0, ip, 0, front.length);
        System.arraycopy(back, 0, ip, 16 - back.length, back.length);
        return ip;
    }

    /** The bytes of colon-separated groups; the last may be an IPv4 address when allowed. */
    private static int[] groups(String s, boolean ipv4Last) {
        if (s.isEmpty()) {
            return new int[0];
        }
        String[] parts = s.split(":", -1);
        int[] out = new int[parts.length * 2 + 2];
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            if (ipv4Last && i == parts.length - 1 && parts[i].indexOf('.') >= 0) {
                int[] v4 = parseIPv4(parts[i]);
                if (v4 == null) {
                    return null;
                }
                for (int b : v4) {
                    out[n++] = b;
                }
                continue;
            }
            if (!parts[i].matches("[0-9a-fA-F]{1,4}")) {
                return null;
            }
            int g = Integer.parseInt(parts[i], 16);
            out[n++] = g >> 8;
            out[n++] = g & 0xff;
        }
        return java.util.Arrays.copyOf(out, n);
    }

    public static boolean isVersionSame(int[] a, int[] b) {
        return a.length == b.length;
    }

    /** Above 0 when start is below stop, 0 when they are equal, below 0 when start is above stop. */
    public static int compare(int[] start, int[] stop) {
        for (int i = 0; i < start.length; i++) {
            if (start[i] != stop[i]) {
                return stop[i] - start[i];
            }
        }
        return 0;
    }

    /** Whether the upper half of the bits is the same: 16 bits of IPv4, 64 of IPv6. */
    public static boolean isFirstHalfBitsSame(int[] a, int[] b) {
        for (int i = 0; i < a.length / 2; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** 224.0.0.0/4 and ff00::/8. */
    public static boolean isMulticastAddr(int[] ip) {
        return ip.length == 4 ? (ip[0] & 0xf0) == 0xe0 : ip[0] == 0xff;
    }
}
