package clusterlist.gui.action;

import javax.swing.AbstractAction;

/**
 * An action of the program's own menus.
 */
@SuppressWarnings("serial")
public abstract class UserInnerAction extends AbstractAction {
}
