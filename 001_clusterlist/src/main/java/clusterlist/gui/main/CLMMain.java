/*
 * main reads a settings file when one is given and builds the window on the Swing event thread,
 * waiting for it to finish. It then starts the UDP listener and the polling thread, in that order,
 * so the window and its change listener exist before any background update arrives. The table
 * lists each cluster followed by its servers. DataCenter's change callbacks, which can come from
 * background threads, are handed to the event thread to rebuild the rows. The applet and Web Start
 * accessors return fixed values.
 */
package clusterlist.gui.main;

import clusterlist.business.PollingManager;
import clusterlist.business.TaskCenter;
import clusterlist.data.ClusterObject;
import clusterlist.data.DataCenter;
import clusterlist.data.ServerObject;
import clusterlist.gui.action.ActionManager;
import clusterlist.util.ResourceManager;

import java.applet.Applet;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The start of the cluster list: the main window listing the registered clusters and their servers.
 * Usage: java clusterlist.gui.main.CLMMain [settings file]
 */
public class CLMMain {
    private static CLMMain instance = null;

    private final ResourceManager _resMgr = new ResourceManager(this);
    private JFrame _frame;
    private JTable _table;
    private final ClusterTableModel _model = new ClusterTableModel();

    public static synchronized CLMMain getInstance() {
        if (instance == null) {
            instance = new CLMMain();
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            // Replaces the settings loaded from the bundled clusterlist.properties. It must run
            // before startListening and start, which read the port and the interval.
            DataCenter.getInstance().load(Path.of(args[0]));
        }
        SwingUtilities.invokeAndWait(() -> getInstance().createWindow());
        TaskCenter.getInstance().startListening();
        PollingManager.getInstance().start();
    }

    /** Builds and shows the main window; it is redrawn whenever the clusters change. */
    public void createWindow() {
        _frame = new JFrame(_resMgr.getString("title"));
        _frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        _frame.setJMenuBar(ActionManager.getInstance().createMenuBar(this));
        _table = new JTable(_model);
        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _frame.add(new JScrollPane(_table));
        _frame.setSize(800, 400);
        _frame.setLocationRelativeTo(null);
        DataCenter.getInstance().addChangeListener(() -> SwingUtilities.invokeLater(_model::refresh));
        _frame.setVisible(true);
    }

    public JFrame getTopFrame() {
        return _frame;
    }

    public JTable getTable() {
        return _table;
    }

    /** The cluster or server of the selected row, null when none is selected. */
    public Object getSelectedObject() {
        int row = _table.getSelectedRow();
        // The row index is used directly on rows, since no sorter is set on the table.
        return row < 0 ? null : _model.rows.get(row);
    }

    /** This is a desktop application, never an applet. */
    public boolean isApplet() {
        return false;
    }

    /** Never started through Java Web Start. */
    public boolean getJwsMode() {
        return false;
    }

    /** The applet's address; there is none. */
    public URL getRootURL() {
        return null;
    }

    /** The applet; there is none. */
    @SuppressWarnings("removal")
    public Applet getMainApplet() {
        return null;
    }

    /** The protocol the register dialog offers first. */
    public String getProtocol() {
        return DataCenter.getInstance().getConfigData().getProtocol();
    }

    /** A row for each cluster, followed by a row for each of its servers. */
    @SuppressWarnings("serial")
    private class ClusterTableModel extends AbstractTableModel {
        /**
         * Rows start empty and are rebuilt only by refresh, which runs when DataCenter reports a
         * change.
         */
        private List<Object> rows = new ArrayList<Object>();

        void refresh() {
            // The null check covers a refresh that comes before createWindow has created the
            // table.
            int selected = _table == null ? -1 : _table.getSelectedRow();
            List<Object> next = new ArrayList<Object>();
            for (ClusterObject c : DataCenter.getInstance().getAllCluster()) {
                next.add(c);
                next.addAll(c.getServers());
            }
            rows = next;
            fireTableDataChanged();
            // fireTableDataChanged clears the table's selection, so the old index is set again.
            // The selection is kept by index, not by object: if rows were added or removed above
            // it, the same index now marks another row, and an index past the new end is dropped.
            if (selected >= 0 && selected < rows.size()) {
                _table.setRowSelectionInterval(selected, selected);
            }
        }

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            return _resMgr.getString("column." + column);
        }

        private String status(int status) {
            String key = "status." + status;
            // For status 2 the key is status.2. Without that key the number itself is shown, e.g.
            // -1 shows as "-1" when status.-1 is missing.
            return _resMgr.hasKey(key) ? _resMgr.getString(key) : String.valueOf(status);
        }

        public Object getValueAt(int row, int column) {
            Object o = rows.get(row);
            if (o instanceof ClusterObject) {
                ClusterObject c = (ClusterObject) o;
                switch (column) {
                    case 0: return c.getName();
                    case 1: return status(c.getStatus());
                    // An empty address gives an empty cell instead of a lone ":port".
                    case 2: return c.getManagementIP().isEmpty() ? "" : c.getManagementIP() + ":" + c.getPortNumber();
                    default: return c.getComment();
                }
            }
            // Any row that is not a cluster is a server, since refresh adds only these two kinds.
            ServerObject s = (ServerObject) o;
            switch (column) {
                // Four spaces indent a server under its cluster.
                case 0: return "    " + s.getName();
                case 1: return status(s.getStatus());
                case 2: return String.join(", ", s.getPublicIPList());
                default: return s.getPlatform() + " " + s.getProduct() + " " + s.getVersion();
            }
        }
    }
}
