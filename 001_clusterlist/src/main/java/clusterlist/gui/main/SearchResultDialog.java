/*
 * Searches a range or a segment of addresses, port by port, for web managers on a daemon thread,
 * and lists each cluster found in a non-modal dialog from which picked clusters go into
 * DataCenter. getInstance keeps one dialog and sets the static condition. startSearch copies that
 * condition and starts the thread. close stops the thread and forgets the dialog, so the next
 * getInstance builds a new one. The thread touches Swing only through invokeLater and reports its
 * end through the volatile finished flag, which other threads poll with searchFinished.
 */
package clusterlist.gui.main;

import clusterlist.data.ClusterList;
import clusterlist.data.ClusterObject;
import clusterlist.data.DataCenter;
import clusterlist.data.SearchCondition;
import clusterlist.gui.action.ActionManager;
import clusterlist.gui.action.RegisterAction;
import clusterlist.gui.util.CLMOptionPane;
import clusterlist.gui.util.CLPGuiUtil;
import clusterlist.gui.util.IPTextFormat;
import clusterlist.log.ClsWebmanagerLog;
import clusterlist.net.http.HttpException;
import clusterlist.net.http.HttpInterruptException;
import clusterlist.util.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Runs an automatic search (a range or a segment of addresses over a range of ports) in the
 * background, lists each cluster as it is found and registers the ones the user picks.
 */
@SuppressWarnings("serial")
public class SearchResultDialog extends JDialog {
    /** The condition of the search the dialog runs or ran. */
    public static SearchCondition searchCondition;

    /**
     * The one open dialog; null before the first getInstance and after close, and both change it
     * under the class lock.
     */
    private static SearchResultDialog instance = null;
    /**
     * startSearch clears it on the event thread and the search thread sets it in its finally
     * block; volatile makes each write seen by the threads that poll it.
     */
    private static volatile boolean finished = true;

    private final CLMMain _mainWin;
    private final ResourceManager _resMgr = new ResourceManager(this);
    /**
     * Changed only on the event thread, through invokeLater from the search thread.
     */
    private final DefaultListModel<ClusterObject> _found = new DefaultListModel<ClusterObject>();
    private final JList<ClusterObject> _list = new JList<ClusterObject>(_found);
    private final JLabel _state = new JLabel(" ");
    /**
     * The latest search thread, kept so stopSearch can interrupt it; null until the first
     * startSearch.
     */
    private Thread _search;

    /** Whether no search is running. */
    public static boolean searchFinished() {
        return finished;
    }

    /** Whether the dialog exists (it was not closed). */
    public static boolean isAlive() {
        return instance != null;
    }

    /**
     * Reuses the existing dialog and overwrites the shared condition on every call, even while a
     * search runs; that search keeps the copy it took in startSearch.
     */
    public static synchronized SearchResultDialog getInstance(CLMMain mainWin, SearchCondition con) {
        if (instance == null) {
            instance = new SearchResultDialog(mainWin);
        }
        searchCondition = con;
        return instance;
    }

    private SearchResultDialog(CLMMain mainWin) {
        // Not modal, so the main window stays usable during a search.
        super(mainWin.getTopFrame(), false);
        _mainWin = mainWin;
        setTitle(_resMgr.getString("title"));
        _list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                ClusterObject c = (ClusterObject) value;
                return super.getListCellRendererComponent(list, c.getName() + "  (" + c.getManagementIP() + ":"
                        + c.getPortNumber() + ")  " + c.getComment(), index, sel, focus);
            }
        });
        JButton register = new JButton(_resMgr.getString("btn.register"));
        JButton stop = new JButton(_resMgr.getString("btn.stop"));
        JButton close = new JButton(_resMgr.getString("btn.close"));
        register.addActionListener(e -> registerSelected());
        stop.addActionListener(e -> stopSearch());
        close.addActionListener(e -> close());
        // Closing the window goes through close as well, so it also stops the search and clears
        // instance.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(register);
        buttons.add(stop);
        buttons.add(close);
        add(_state, BorderLayout.NORTH);
        add(new JScrollPane(_list), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setSize(500, 300);
        CLPGuiUtil.setLocation(mainWin.getTopFrame(), this);
    }

    public JList<ClusterObject> getResultList() {
        return _list;
    }

    /** Starts searching for the clusters of the condition, listing each one found. */
    public void startSearch() {
        // Taken into a local, so the thread works on this condition even if getInstance later
        // replaces the static one.
        final SearchCondition con = searchCondition;
        _found.clear();
        // Cleared before the thread starts, so a poll right after this call already sees the
        // search as running.
        finished = false;
        _search = new Thread(() -> search(con), "SearchResultDialog-search");
        _search.setDaemon(true);
        _search.start();
    }

    public void stopSearch() {
        if (_search != null) {
            // Only sets the interrupt flag: search checks it before each port, and HttpConnection
            // turns it into HttpInterruptException.
            _search.interrupt();
        }
    }

    private void close() {
        stopSearch();
        synchronized (SearchResultDialog.class) {
            instance = null;
        }
        dispose();
    }

    private void state(String key, Object... args) {
        String text = _resMgr.getString(key, args);
        SwingUtilities.invokeLater(() -> _state.setText(text));
    }

    /** The addresses to search: from the begin to the end address, or every address of the segment. */
    static BigInteger[] bounds(SearchCondition con) {
        int[] ip = IPTextFormat.getIPArray(con.getBeginIP());
        BigInteger begin = number(ip);
        if (!con.isSegmentSearch()) {
            return new BigInteger[] { begin, number(IPTextFormat.getIPArray(con.getEndIP())) };
        }
        int hostBits = ip.length * 8 - con.getMask();
        BigInteger hosts = BigInteger.ONE.shiftLeft(hostBits).subtract(BigInteger.ONE);
        BigInteger network = begin.andNot(hosts);
        return new BigInteger[] { network, network.or(hosts) };
    }

    private static BigInteger number(int[] ip) {
        BigInteger n = BigInteger.ZERO;
        for (int b : ip) {
            n = n.shiftLeft(8).or(BigInteger.valueOf(b));
        }
        return n;
    }

    static String address(BigInteger n, int length) {
        // toByteArray gives the shortest two's-complement form: fewer bytes for small numbers, and
        // an extra leading 0 byte when the top bit is set, e.g. 5 bytes for 255.0.0.0.
        byte[] raw = n.toByteArray();
        byte[] bytes = new byte[length];
        // Copies the low bytes right-aligned into a zeroed array of the address length, which
        // drops that sign byte and pads short forms with leading zeros.
        for (int i = 0; i < Math.min(length, raw.length); i++) {
            bytes[length - 1 - i] = raw[raw.length - 1 - i];
        }
        try {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void search(SearchCondition con) {
        RegisterAction request = new RegisterAction(_mainWin);
        ClusterList clusters = new ClusterList();
        BigInteger[] bounds = bounds(con);
        int length = IPTextFormat.getIPArray(con.getBeginIP()).length;
        boolean stopped = false;
        try {
            // Addresses run from bounds[0] to bounds[1] inclusive, each tried on every port from
            // the first to the last; stopped ends both loops.
            for (BigInteger n = bounds[0]; n.compareTo(bounds[1]) <= 0 && !stopped; n = n.add(BigInteger.ONE)) {
                String ip = address(n, length);
                for (int port = con.getBeginPort(); port <= con.getEndPort(); port++) {
                    // Checked before each probe, so Stop takes effect at the next port even when
                    // the last probe returned normally.
                    if (Thread.currentThread().isInterrupted()) {
                        stopped = true;
                        break;
                    }
                    state("lbl.searching", ip, String.valueOf(port));
                    // A rise in the list's count is taken as a find, and the new entry is read at
                    // the old count.
                    int before = clusters.getClusterCount();
                    try {
                        request.manualClusterSearch(ip, port, con.getProtocol(), clusters);
                    } catch (HttpInterruptException e) {
                        stopped = true;
                        break;
                    } catch (HttpException | RuntimeException e) {
                        // Any other failure at this address and port is taken as no web manager
                        // there, and the search moves on.
                        ClsWebmanagerLog.getInstance().writeLog(Level.FINE, "no cluster at {0}:{1}", ip, String.valueOf(port));
                        continue;
                    }
                    if (clusters.getClusterCount() > before) {
                        ClusterObject c = clusters.getAllCluster().get(before);
                        SwingUtilities.invokeLater(() -> _found.addElement(c));
                    }
                }
            }
        } finally {
            // Runs however the thread leaves the loop, stopped, finished or by an uncaught
            // exception.
            finished = true;
            state(stopped ? "lbl.stopped" : "lbl.finished", clusters.getClusterCount());
            SwingUtilities.invokeLater(() -> ActionManager.getInstance().changeMenu("file_register", "file_register.text"));
        }
    }

    /** Registers the picked clusters; one registered already is refused by name. */
    private void registerSelected() {
        // Runs on the event thread, so CLMOptionPane shows each box in place and waits for it to
        // close.
        List<String> done = new ArrayList<String>();
        for (ClusterObject c : _list.getSelectedValuesList()) {
            // A name already in DataCenter gets its own error box; a false from addCluster skips
            // the cluster without a box.
            if (DataCenter.getInstance().isRegistered(c.getName())) {
                CLMOptionPane.showErrorDialog(this, _resMgr.getString("errmsg.register.same", c.getName()));
            } else if (DataCenter.getInstance().addCluster(c)) {
                done.add(c.getName() + ":" + c.getManagementIP());
            }
        }
        if (!done.isEmpty()) {
            // One box lists every cluster added, as name:IP joined by ", "; when none was added
            // there is no box.
            CLMOptionPane.showInfoDialog(this, _resMgr.getString("infomsg.register.complete", String.join(", ", done)));
        }
    }
}
