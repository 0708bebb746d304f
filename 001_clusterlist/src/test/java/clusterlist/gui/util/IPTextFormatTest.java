/*
 * These tests check IPTextFormat's address parsing, its short output form, its comparisons, and
 * which characters its text fields accept. getIPArray yields 4 or 16 ints, or null when the text
 * is refused. The other static checks take those arrays. The last test types into AnkDocument and
 * IPTextFormat documents one insert at a time, the way keystrokes or pastes arrive.
 */
package clusterlist.gui.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.text.Document;

import org.junit.Test;

/** IPTextFormat's parsing and comparisons, and what the address and number fields take. */
public class IPTextFormatTest {

    @Test
    public void parsesIPv4AndIPv6AndRefusesTheRest() {
        // Leading zeros in an octet are accepted; "000" parses as 0.
        assertArrayEquals(new int[] { 192, 168, 0, 1 }, IPTextFormat.getIPArray("192.168.000.1"));
        // An IPv4-mapped form puts the dotted quad in the last four of the sixteen bytes.
        assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xff, 0xff, 10, 0, 0, 1 },
                IPTextFormat.getIPArray("::ffff:10.0.0.1"));
        // Square brackets and upper-case hex parse to the same bytes as the plain form.
        assertArrayEquals(IPTextFormat.getIPArray("fe80:0:0:0:0:0:0:1"), IPTextFormat.getIPArray("[FE80::1]"));
        // Refused, in order: empty text, too few octets, an octet above 255, too many octets, an
        // empty octet, two "::", nine groups, "::" where eight groups already fill the address, a
        // five-digit group, a non-hex digit, and a three-part embedded quad.
        for (String bad : new String[] { "", "1.2.3", "1.2.3.256", "1.2.3.4.5", "1..2.3", "1::2::3", "1:2:3:4:5:6:7:8:9",
                "1:2:3:4:5:6:7::8", "12345::", "g::1", "::1.2.3" }) {
            assertNull(bad, IPTextFormat.getIPArray(bad));
            assertFalse(bad, IPTextFormat.isValid(bad, IPTextFormat.FmtIP6));
        }
        assertTrue(IPTextFormat.isValid("::1", IPTextFormat.FmtIP6));
        // Format flag 0 does not accept the IPv6 text that FmtIP6 accepts.
        assertFalse(IPTextFormat.isValid("::1", 0));
    }

    @Test
    public void formatsToThePlainForm() {
        assertEquals("10.0.0.1", IPTextFormat.formatAddress("010.000.000.001"));
        assertEquals("fe80::1", IPTextFormat.formatAddress("FE80:0000:0:0:0:0:0:0001"));
        // A single zero group is kept, and only the run of four zeros becomes "::".
        assertEquals("1:0:2::3", IPTextFormat.formatAddress("1:0:2:0:0:0:0:3"));
        assertEquals("::", IPTextFormat.formatAddress("0:0:0:0:0:0:0:0"));
        // The embedded quad is written back as two hex groups: 10.0 becomes a00 and 0.1 becomes 1.
        assertEquals("::ffff:a00:1", IPTextFormat.formatAddress("::ffff:10.0.0.1"));
    }

    @Test
    public void comparesVersionsOrderHalvesAndMulticast() {
        int[] a = IPTextFormat.getIPArray("10.1.0.5");
        int[] b = IPTextFormat.getIPArray("10.1.255.4");
        int[] v6 = IPTextFormat.getIPArray("2001:db8::1");
        assertTrue(IPTextFormat.compare(a, b) > 0);
        assertTrue(IPTextFormat.compare(b, a) < 0);
        assertEquals(0, IPTextFormat.compare(a, a));
        assertTrue(IPTextFormat.isVersionSame(a, b));
        assertFalse(IPTextFormat.isVersionSame(a, v6));
        // For IPv4 the first half is the first two bytes, so 10.1 matches 10.1 but not 10.2. For
        // IPv6 it is the first four groups, so a change in the fourth group breaks the match.
        assertTrue(IPTextFormat.isFirstHalfBitsSame(a, b));
        assertFalse(IPTextFormat.isFirstHalfBitsSame(a, IPTextFormat.getIPArray("10.2.0.5")));
        assertTrue(IPTextFormat.isFirstHalfBitsSame(v6, IPTextFormat.getIPArray("2001:db8::ffff:1")));
        assertFalse(IPTextFormat.isFirstHalfBitsSame(v6, IPTextFormat.getIPArray("2001:db8:0:1::1")));
        assertTrue(IPTextFormat.isMulticastAddr(IPTextFormat.getIPArray("239.255.255.255")));
        assertFalse(IPTextFormat.isMulticastAddr(IPTextFormat.getIPArray("240.0.0.1")));
        assertTrue(IPTextFormat.isMulticastAddr(IPTextFormat.getIPArray("ff02::1")));
        assertFalse(IPTextFormat.isMulticastAddr(IPTextFormat.getIPArray("fe80::1")));
    }

    /**
     * Each part goes in as its own insert at the end of the document, so the filter judges it
     * against the text already there.
     */
    private static String typed(Document doc, String... parts) throws Exception {
        for (String p : parts) {
            doc.insertString(doc.getLength(), p, null);
        }
        return doc.getText(0, doc.getLength());
    }

    @Test
    public void fieldsTakeOnlyTheirCharactersUpToTheirLength() throws Exception {
        // "a" and the whole of "-1" are refused. If "-1" were filtered character by character, its
        // "1" would make "1213".
        assertEquals("123", typed(new AnkDocument(AnkDocument.FILTER_NUMBER, 5), "12", "a", "-1", "3"));
        // Whatever the filter does with "56", the text never grows past the length of 5.
        assertEquals("12345", typed(new AnkDocument(AnkDocument.FILTER_NUMBER, 5), "1234", "56", "5"));
        // "%eth0" is refused as a whole; per-character filtering would have kept the hex digits
        // "e0" and given "fe80::1e0".
        assertEquals("fe80::1", typed(new IPTextFormat(IPTextFormat.FmtIP6, 45), "fe80", " ", "::1", "%eth0"));
    }
}
