/*
 * These tests check which addresses a SearchCondition covers and which protocol it asks for. Each
 * case builds a condition, passes it through SearchResultDialog.bounds, formats both ends with
 * SearchResultDialog.address and compares the "low - high" text.
 */
package clusterlist.gui.main;

import static org.junit.Assert.assertEquals;

import clusterlist.data.SearchCondition;

import java.math.BigInteger;

import org.junit.Test;

/** Which addresses each kind of search condition covers, and the protocol it asks for. */
public class SearchConditionTest {

    /**
     * Builds "low - high" from the two bounds; both ends are written in the width that fits the
     * begin address.
     */
    private static String covered(SearchCondition con) {
        BigInteger[] b = SearchResultDialog.bounds(con);
        // A colon in the begin address marks IPv6, which is formatted as 16 bytes; anything else
        // is formatted as 4.
        int length = con.getBeginIP().indexOf(':') >= 0 ? 16 : 4;
        return SearchResultDialog.address(b[0], length) + " - " + SearchResultDialog.address(b[1], length);
    }

    @Test
    public void rangeAndSegmentCoverTheirAddresses() {
        assertEquals("10.0.0.250 - 10.0.1.3", covered(new SearchCondition("10.0.0.250", "10.0.1.3", 1, 2, true)));
        // With a prefix of 29 the last three bits are free. 17 is 0b10001, so the covered block
        // runs from 16 to 23.
        assertEquals("10.0.0.16 - 10.0.0.23", covered(new SearchCondition("10.0.0.17", 29, 1, 2, true)));
        assertEquals("10.0.0.17 - 10.0.0.17", covered(new SearchCondition("10.0.0.17", 32, 1, 2, true)));
        assertEquals("0.0.0.0 - 127.255.255.255", covered(new SearchCondition("10.0.0.17", 1, 1, 2, true)));
        assertEquals("fe80:0:0:0:0:0:0:0 - fe80:0:0:0:0:0:0:3", covered(new SearchCondition("fe80::2", 126, 1, 2, false)));
        // The last constructor argument picks the protocol: false gives "https" here and true
        // gives "http" on the next line.
        assertEquals("https", new SearchCondition("fe80::2", 126, 1, 2, false).getProtocol());
        assertEquals("http", new SearchCondition("10.0.0.1", 80, true).getProtocol());
    }
}
