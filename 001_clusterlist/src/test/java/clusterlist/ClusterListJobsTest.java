/*
 * Drives the running program through its own window on the Swing event thread. Each test opens the
 * register dialog from the first menu, fills its fields by field name, presses buttons and reads
 * the message box that follows. One window serves every test, so clusters registered in one test
 * stay in DataCenter for the next. The tests therefore use distinct loopback addresses and fresh
 * ports, and a check that counts clusters compares against a count taken in the same test.
 */
package clusterlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import clusterlist.data.ClusterObject;
import clusterlist.data.DataCenter;
import clusterlist.gui.main.CLMMain;
import clusterlist.gui.main.IPSelectDialog;
import clusterlist.gui.main.RegisterOptionDialog;
import clusterlist.gui.main.SearchResultDialog;
import clusterlist.util.IPVersionJudgement;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cluster list's jobs, through its own window as CLMMain starts it, against stand-in web managers. */
public class ClusterListJobsTest {

    /**
     * Started once for the class, so every test shares the same window and data.
     */
    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    /** Opens the register dialog with the search type of that radio button chosen. */
    private static RegisterOptionDialog openRegister(String radio) throws Exception {
        // Menu 0, item 0: the entry that reads Register... while no search runs.
        Gui.menu(0, 0);
        RegisterOptionDialog d = Gui.window(RegisterOptionDialog.class);
        // the dialog fills itself in with the last condition once it has opened
        Gui.opened(d);
        // Chosen on the event thread after the dialog has opened, so the fill-in cannot undo the
        // choice.
        Gui.edt(() -> ((AbstractButton) Gui.field(d, radio)).setSelected(true));
        return d;
    }

    private static void type(RegisterOptionDialog d, String field, String text) throws Exception {
        // Fields are looked up by their field names in the dialog and set on the event thread.
        Gui.edt(() -> ((JTextField) Gui.field(d, field)).setText(text));
    }

    private static void press(Object owner, String button) {
        // invokeLater, not invokeAndWait: the click may open a modal message box, which would hold
        // the click, and so the test thread, until the box closed; this way the test thread stays
        // free to read it.
        SwingUtilities.invokeLater(() -> ((AbstractButton) Gui.field(owner, button)).doClick());
    }

    /** Fills the manual fields and presses OK; returns the message that follows. */
    static String manual(String ip, String port, boolean https) throws Exception {
        // Each call opens a new register dialog through the menu.
        RegisterOptionDialog d = openRegister("_manRadioButton");
        type(d, "_manIpTextField", ip);
        type(d, "_manPortTextField", port);
        Gui.edt(() -> ((AbstractButton) Gui.field(d, https ? "_httpsRadioButton" : "_httpRadioButton")).setSelected(true));
        press(d, "_okButton");
        String message = Gui.message();
        // The wait's result is not asserted, so a dialog left open only costs the five seconds.
        Gui.waitFor(5000, () -> !d.isShowing());
        return message;
    }

    /**
     * Names are trimmed because server rows are indented under their cluster; -1 when no row
     * matches.
     */
    private static int row(String name) throws Exception {
        return Gui.onEdt(() -> {
            JTable t = CLMMain.getInstance().getTable();
            for (int r = 0; r < t.getRowCount(); r++) {
                if (t.getValueAt(r, 0).toString().trim().equals(name)) {
                    return r;
                }
            }
            return -1;
        });
    }

    @Test
    public void startShowsTheEmptyWindow() throws Exception {
        // rowsAtStart is the count taken when the window came up, so this holds whichever test ran
        // before.
        assertEquals(0, Gui.rowsAtStart);
        assertTrue(Gui.onEdt(() -> CLMMain.getInstance().getTopFrame().isShowing()));
        assertEquals("Register...", Gui.menuText(0, 0));
    }

    @Test
    public void manualRegistrationOverHttpAndHttps() throws Exception {
        int port = Gui.freePort();
        Gui.webManager("127.0.0.2", port, Gui.cluster("manual1", "127.0.0.2", port, ""), false);
        assertEquals("Registered the cluster manual1:127.0.0.2.", manual("127.0.0.2", String.valueOf(port), false));
        // Polled because the table may fill in after the message; the cluster row must be followed
        // by its server row.
        assertTrue(Gui.waitFor(5000, () -> {
            try {
                return Gui.table().contains("manual1 | Normal | 127.0.0.2:" + port + " | manual1 comment\n"
                        + "    srv1 | Normal | 127.0.0.2 | Linux Cluster 1.0");
            } catch (Exception e) {
                return false;
            }
        }));

        int securePort = Gui.freePort();
        Gui.webManager("127.0.0.3", securePort, Gui.cluster("secure1", "127.0.0.3", securePort, ""), true);
        assertEquals("Registered the cluster secure1:127.0.0.3.", manual("127.0.0.3", String.valueOf(securePort), true));
        // The HTTPS choice is kept on the registered cluster.
        assertEquals("https", DataCenter.getInstance().getCluster("secure1").getProtocol());

        // The same address and port again is refused by the cluster name the web manager reports.
        assertEquals("The cluster manual1 is already registered.", manual("127.0.0.2", String.valueOf(port), false));
        // A fresh free port has no web manager, so the exchange fails.
        assertTrue(manual("127.0.0.2", String.valueOf(Gui.freePort()), false).startsWith("Failed to register"));
        // HTTP to the HTTPS web manager fails as well
        assertTrue(manual("127.0.0.3", String.valueOf(securePort), false).startsWith("Failed to register"));
    }

    /** Presses OK on the open dialog with the fields given; returns the message, the dialog staying open. */
    private static String refused(RegisterOptionDialog d, String... fieldsAndTexts) throws Exception {
        // Arguments come in pairs: a field name, then its text.
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            type(d, fieldsAndTexts[i], fieldsAndTexts[i + 1]);
        }
        press(d, "_okButton");
        String message = Gui.message();
        // The dialog must still be open, so fields set by earlier calls carry over; e.g. the port
        // 29003 typed for the first check is still there for the address checks after it.
        assertTrue(Gui.onEdt(d::isShowing));
        return message;
    }

    @Test
    public void registerDialogChecksKeepItOpenAndCancelChangesNothing() throws Exception {
        int before = DataCenter.getInstance().getAllCluster().size();
        RegisterOptionDialog d = openRegister("_manRadioButton");
        assertEquals("Enter an address.", refused(d, "_manIpTextField", "", "_manPortTextField", "29003"));
        assertEquals("The address is not valid.", refused(d, "_manIpTextField", "127.0.1"));
        assertEquals("A multicast address cannot be used.", refused(d, "_manIpTextField", "239.1.1.1"));
        assertEquals("Enter a port.", refused(d, "_manIpTextField", "127.0.0.1", "_manPortTextField", ""));
        assertEquals("Enter a port from 1 to 65535.", refused(d, "_manPortTextField", "65536"));
        // Swaps the dialog's ipversion for one that reports no IPv6, so the check fails on any
        // machine; the real one is put back for the checks after it.
        Gui.setField(d, "ipversion", new IPVersionJudgement() {
            public boolean SupportIPV6() {
                return false;
            }
        });
        assertEquals("This machine has no IPv6.", refused(d, "_manIpTextField", "::1", "_manPortTextField", "29003"));
        Gui.setField(d, "ipversion", new IPVersionJudgement());

        Gui.edt(() -> ((AbstractButton) Gui.field(d, "_autoRadioButton")).setSelected(true));
        // Valid ports, so only the addresses are wrong in the next checks.
        String[] ports = { "_minPortTextField", "1", "_maxPortTextField", "2" };
        assertEquals("The stop address must not be lower than the start address.",
                refused(d, join(ports, "_startIpTextField", "127.0.0.9", "_stopIpTextField", "127.0.0.8")));
        assertEquals("The start and the stop address must be of the same IP version.",
                refused(d, "_startIpTextField", "127.0.0.1", "_stopIpTextField", "::2"));
        assertEquals("The first half of the bits of the start and the stop address must be the same.",
                refused(d, "_stopIpTextField", "127.1.0.1"));
        // Both share 224.0 as their upper half, so only the multicast rule is broken.
        assertEquals("A multicast address cannot be used.",
                refused(d, "_startIpTextField", "224.0.0.1", "_stopIpTextField", "224.0.0.2"));
        // Back to a valid address pair; a first port of 3 above a last port of 2 is what is left
        // wrong.
        assertEquals("The last port must not be lower than the first port.",
                refused(d, "_startIpTextField", "127.0.0.1", "_stopIpTextField", "127.0.0.2", "_minPortTextField", "3"));

        press(d, "_cancelButton");
        assertTrue(Gui.waitFor(5000, () -> !d.isShowing()));
        // Gives any late registration time to show before the count is compared.
        Thread.sleep(500);
        assertEquals(before, DataCenter.getInstance().getAllCluster().size());
    }

    private static String[] join(String[] a, String... b) {
        String[] out = new String[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static int found(SearchResultDialog s) throws Exception {
        // The number of clusters listed, read on the event thread.
        return Gui.onEdt(() -> ((JList<ClusterObject>) s.getResultList()).getModel().getSize());
    }

    /** Runs an automatic search to its end and registers every cluster found; returns their number. */
    private static int search(String radio, String... fieldsAndTexts) throws Exception {
        RegisterOptionDialog d = openRegister(radio);
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            type(d, fieldsAndTexts[i], fieldsAndTexts[i + 1]);
        }
        press(d, "_okButton");
        SearchResultDialog s = Gui.window(SearchResultDialog.class);
        // the search starts in the same event that shows the dialog
        Gui.edt(() -> { });
        assertTrue(Gui.waitFor(30000, SearchResultDialog::searchFinished));
        // The menu entry is changed by a separate event after the flag is set, so it is awaited on
        // its own.
        assertTrue(Gui.waitFor(5000, () -> {
            try {
                return Gui.menuText(0, 0).equals("Register...");
            } catch (Exception e) {
                return false;
            }
        }));
        int n = found(s);
        // Selects every listed row, so all found clusters are registered at once.
        Gui.edt(() -> s.getResultList().setSelectionInterval(0, n - 1));
        // Buttons are found by their label text.
        SwingUtilities.invokeLater(() -> ((JButton) find(s, "Register")).doClick());
        assertTrue(Gui.message().startsWith("Registered the cluster(s) "));
        SwingUtilities.invokeLater(() -> ((JButton) find(s, "Close")).doClick());
        // isAlive turns false once close has cleared the singleton, so the next search builds a
        // new dialog.
        assertTrue(Gui.waitFor(5000, () -> !SearchResultDialog.isAlive()));
        return n;
    }

    /**
     * Depth-first through nested containers; returns the first button whose text matches, or null.
     */
    private static java.awt.Component find(java.awt.Container c, String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return child;
            }
            if (child instanceof java.awt.Container) {
                java.awt.Component f = find((java.awt.Container) child, text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void automaticSearchByRangeAndBySegmentRegistersWhatIsPicked() throws Exception {
        int port = Gui.freePort();
        Gui.webManager("127.0.0.4", port, Gui.cluster("range1", "127.0.0.4", port, ""), false);
        Gui.webManager("127.0.0.5", port + 0, Gui.cluster("range2", "127.0.0.5", port, ""), false);
        assertEquals(2, search("_autoRadioButton", "_startIpTextField", "127.0.0.4", "_stopIpTextField", "127.0.0.5",
                "_minPortTextField", String.valueOf(port - 1), "_maxPortTextField", String.valueOf(port)));
        assertTrue(DataCenter.getInstance().isRegistered("range1") && DataCenter.getInstance().isRegistered("range2"));

        int segPort = Gui.freePort();
        Gui.webManager("127.0.0.19", segPort, Gui.cluster("segment1", "127.0.0.19", segPort, ""), false);
        assertEquals(1, search("_segmentRadioButton", "_segmentIpTextField", "127.0.0.17", "_segmentMaskTextField", "29",
                "_segmentStartPortTextField", String.valueOf(segPort), "_segmentEndPortTextField", String.valueOf(segPort + 1)));
        assertTrue(DataCenter.getInstance().isRegistered("segment1"));
    }

    @Test
    public void runningSearchIsShownAgainAndStops() throws Exception {
        // 254 addresses on 1000 ports each is 254000 probes, so the search is still running when
        // it is checked.
        RegisterOptionDialog d = openRegister("_autoRadioButton");
        type(d, "_startIpTextField", "127.0.2.1");
        type(d, "_stopIpTextField", "127.0.2.254");
        type(d, "_minPortTextField", "1");
        type(d, "_maxPortTextField", "1000");
        press(d, "_okButton");
        SearchResultDialog s = Gui.window(SearchResultDialog.class);
        try {
            assertTrue(Gui.waitFor(5000, () -> !SearchResultDialog.searchFinished()));
            // While a search runs, the same menu entry reads "Search Result...".
            assertEquals("Search Result...", Gui.menuText(0, 0));

            // Hidden first; the menu entry must then show the same dialog again.
            Gui.edt(() -> s.setVisible(false));
            Gui.menu(0, 0);
            assertTrue(Gui.waitFor(5000, s::isShowing));

            // Stop only interrupts the thread, so the flag is awaited, with room for a probe
            // already under way.
            SwingUtilities.invokeLater(() -> ((JButton) find(s, "Stop")).doClick());
            assertTrue(Gui.waitFor(10000, SearchResultDialog::searchFinished));
            assertTrue(Gui.waitFor(5000, () -> {
                try {
                    return Gui.menuText(0, 0).equals("Register...");
                } catch (Exception e) {
                    return false;
                }
            }));
        } finally {
            // Closed even after a failed assertion, so no dialog or search is left behind for
            // other tests.
            SwingUtilities.invokeLater(() -> ((JButton) find(s, "Close")).doClick());
            assertTrue(Gui.waitFor(10000, () -> !SearchResultDialog.isAlive()));
        }
    }

    private static String browsed() throws Exception {
        Path log = Gui.dir.resolve("browser.log");
        // Opened URLs are read from browser.log in Gui.dir, one a line; empty until the file
        // exists.
        return Files.exists(log) ? Files.readString(log) : "";
    }

    /**
     * Selects the row by name and takes menu 1, item 0 to open its page.
     */
    private static void open(String name) throws Exception {
        int r = row(name);
        Gui.edt(() -> CLMMain.getInstance().getTable().setRowSelectionInterval(r, r));
        Gui.menu(1, 0);
    }

    private static boolean browsedLine(String line) throws InterruptedException {
        return Gui.waitFor(5000, () -> {
            try {
                return browsed().contains(line + "\n");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void openPagesOfClustersAndServers() throws Exception {
        int port = Gui.freePort();
        // Server multi1 has two addresses, and none1 has none.
        Gui.webManager("127.0.0.6", port, Gui.cluster("open1", "127.0.0.6", port,
                "servers=multi1,none1\nserver.multi1.ips=127.0.0.6|127.0.0.7\nserver.none1.ips=\n"), false);
        assertEquals("Registered the cluster open1:127.0.0.6.", manual("127.0.0.6", String.valueOf(port), false));
        // A cluster with an empty management address, added straight to DataCenter.
        DataCenter.getInstance().addCluster(new ClusterObject("noaddress1", 0, "", 0, "", null));
        assertTrue(Gui.waitFor(5000, () -> {
            try {
                return row("noaddress1") >= 0;
            } catch (Exception e) {
                return false;
            }
        }));
        // Asks which whether a browser program is on the search path; only without one is the
        // no-browser message expected.
        boolean browserOnPath = new ProcessBuilder("which", "firefox").start().waitFor() == 0;

        open("open1");
        if (!browserOnPath) {
            // the opener looks for a browser on the search path when it is made
            assertEquals("No browser was found on the search path.", Gui.message());
        }
        // The cluster's page is expected in the log either way.
        assertTrue(browsedLine("http://127.0.0.6:" + port));

        open("multi1");
        IPSelectDialog select = Gui.window(IPSelectDialog.class);
        // Index 1 picks the second address, 127.0.0.7.
        Gui.edt(() -> ((JList<?>) Gui.field(select, "_list")).setSelectedIndex(1));
        SwingUtilities.invokeLater(() -> ((JButton) find(select, "OK")).doClick());
        assertTrue(browsedLine("http://127.0.0.7:" + port));
        open("multi1");
        IPSelectDialog cancelled = Gui.window(IPSelectDialog.class);
        // The URLs logged before cancelling; the cancel and the two pages that cannot be opened
        // must add nothing, as checked below.
        String sofar = browsed();
        SwingUtilities.invokeLater(() -> ((JButton) find(cancelled, "Cancel")).doClick());
        assertTrue(Gui.waitFor(5000, () -> !cancelled.isShowing()));

        open("none1");
        assertEquals("The server none1 has no public address.", Gui.message());
        open("noaddress1");
        assertEquals("1 cluster(s) have no management address: noaddress1", Gui.message());
        assertEquals(sofar, browsed());

        // Menu 1, item 1 skips noaddress1 with the same message.
        Gui.menu(1, 1);
        assertEquals("1 cluster(s) have no management address: noaddress1", Gui.message());
        // Three parts means the open1 URL is logged exactly twice: once from the first open and
        // once from this menu entry.
        assertTrue(browsed().split("http://127.0.0.6:" + port + "\n", -1).length == 3);

        if (!browserOnPath) {
            Path mode1 = Gui.dir.resolve("mode1.properties");
            // A copy of the settings with browser.open.mode 2 changed to 1, loaded for one open;
            // the finally block reloads the original so later tests keep mode 2.
            Files.writeString(mode1, Files.readString(Gui.dir.resolve("clusterlist.properties"))
                    .replace("browser.open.mode=2", "browser.open.mode=1"));
            DataCenter.getInstance().load(mode1);
            try {
                open("open1");
                assertEquals("No browser was found on the search path.", Gui.message());
            } finally {
                DataCenter.getInstance().load(Gui.dir.resolve("clusterlist.properties"));
            }
        }
    }
}
