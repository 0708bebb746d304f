/*
 * Shows an error or information box with the look-and-feel's default title, from any thread.
 */
package clusterlist.gui.util;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Message boxes, shown on the event thread from whichever thread asks.
 */
public class CLMOptionPane {

    private static void show(Component parent, String message, int type) {
        Runnable box = () -> JOptionPane.showMessageDialog(parent, message,
                UIManager.getString("OptionPane.messageDialogTitle"), type);
        // On the event thread the box runs in place, since invokeAndWait there would throw.
        if (SwingUtilities.isEventDispatchThread()) {
            box.run();
            return;
        }
        try {
            // Other threads block until the box is closed; an interrupt restores the flag for the
            // caller, and a failure inside the box comes back as IllegalStateException.
            SwingUtilities.invokeAndWait(box);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    public static void showErrorDialog(Component parent, String message) {
        show(parent, message, JOptionPane.ERROR_MESSAGE);
    }

    public static void showInfoDialog(Component parent, String message) {
        show(parent, message, JOptionPane.INFORMATION_MESSAGE);
    }
}
