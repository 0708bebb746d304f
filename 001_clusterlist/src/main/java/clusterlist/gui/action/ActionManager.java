/*
 * Each createMenuBar call builds the program's four actions, labels them from the resources and
 * files them under their keys in insertion order, then lays out the File and Web menus from those
 * entries. changeMenu later relabels an action by key; a menu item built from an action follows
 * the action's name, so the visible entry changes too. The key-to-action map is the state both
 * methods share, so changeMenu only reaches actions that createMenuBar has built.
 */
package clusterlist.gui.action;

import clusterlist.data.ClusterList;
import clusterlist.data.ClusterObject;
import clusterlist.data.DataCenter;
import clusterlist.gui.main.CLMMain;
import clusterlist.gui.util.URLBrowserOpener;
import clusterlist.util.ResourceManager;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Builds the main window's menus from the actions, keyed like "file_register", their texts taken
 * from the resources ("file_register.text").
 */
public class ActionManager {
    private static ActionManager instance = null;

    private final ResourceManager _resMgr = new ResourceManager(this);
    /**
     * Calling createMenuBar again replaces the entries under the same keys, so changeMenu reaches
     * the actions of the newest menu bar only.
     */
    private final Map<String, UserInnerAction> actions = new LinkedHashMap<String, UserInnerAction>();

    public static synchronized ActionManager getInstance() {
        if (instance == null) {
            instance = new ActionManager();
        }
        return instance;
    }

    private void add(String key, UserInnerAction action) {
        action.putValue(Action.NAME, _resMgr.getString(key + ".text"));
        // An ActionEvent from this action carries the key as its action command.
        action.putValue(Action.ACTION_COMMAND_KEY, key);
        actions.put(key, action);
    }

    /** The menu bar of the main window: File (Register, Exit) and Web (open the selection, open all). */
    @SuppressWarnings("serial")
    public JMenuBar createMenuBar(final CLMMain mainWin) {
        add("file_register", new RegisterAction(mainWin));
        add("file_exit", new UserInnerAction() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        add("web_open", new UserInnerAction() {
            public void actionPerformed(ActionEvent e) {
                Object selected = mainWin.getSelectedObject();
                // Nothing is opened when no row is selected.
                if (selected != null) {
                    URLBrowserOpener.getInstance().openBrowserByObject(selected);
                }
            }
        });
        add("web_openall", new UserInnerAction() {
            public void actionPerformed(ActionEvent e) {
                // Copies the registered clusters into a fresh ClusterList, so the opener gets one
                // object holding all of them.
                ClusterList all = new ClusterList();
                for (ClusterObject c : DataCenter.getInstance().getAllCluster()) {
                    all.addCluster(c);
                }
                URLBrowserOpener.getInstance().openBrowserByObject(all);
            }
        });

        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu(_resMgr.getString("menu.file"));
        file.add(new JMenuItem(actions.get("file_register")));
        file.addSeparator();
        file.add(new JMenuItem(actions.get("file_exit")));
        JMenu web = new JMenu(_resMgr.getString("menu.web"));
        web.add(new JMenuItem(actions.get("web_open")));
        web.add(new JMenuItem(actions.get("web_openall")));
        bar.add(file);
        bar.add(web);
        return bar;
    }

    /** Relabels the menu entry of an action with the text of the given key. */
    public void changeMenu(String actionKey, String textKey) {
        UserInnerAction action = actions.get(actionKey);
        if (action != null) {
            // An unknown action key changes nothing.
            action.putValue(Action.NAME, _resMgr.getString(textKey));
        }
    }
}
