/*
 * A modal dialog over the main frame lists addresses with the first one preselected.
 * setVisible(true) on it blocks until OK or Cancel disposes it, and getSelectedIndex is read
 * afterwards. OK records the list's selection, while Cancel or closing the window leaves -1.
 */
package clusterlist.gui.main;

import clusterlist.gui.util.CLPGuiUtil;
import clusterlist.util.ResourceManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Asks which of a server's public addresses to open.
 */
@SuppressWarnings("serial")
public class IPSelectDialog extends JDialog {
    private final ResourceManager _resMgr = new ResourceManager(this);
    private final JList<String> _list;
    private int _selected = -1;

    public IPSelectDialog(CLMMain mainWin, String[] addresses) {
        // Passing true makes the dialog modal, owned by the main frame.
        super(mainWin.getTopFrame(), true);
        setTitle(_resMgr.getString("title"));
        _list = new JList<String>(addresses);
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With an empty array nothing gets selected, so OK would record -1 as well.
        _list.setSelectedIndex(0);
        JButton ok = new JButton(_resMgr.getString("btn.ok"));
        JButton cancel = new JButton(_resMgr.getString("btn.cancel"));
        ok.addActionListener(e -> {
            _selected = _list.getSelectedIndex();
            dispose();
        });
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        add(new JLabel(_resMgr.getString("lbl.select")), BorderLayout.NORTH);
        add(new JScrollPane(_list), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(ok);
        pack();
        CLPGuiUtil.setLocation(mainWin.getTopFrame(), this);
    }

    /** The index of the chosen address, -1 when the dialog was cancelled. */
    public int getSelectedIndex() {
        return _selected;
    }
}
