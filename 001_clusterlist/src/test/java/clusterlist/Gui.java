/*
 * Starts the cluster list client once per JVM, with a generated settings file, a fake browser
 * script and a trust store. It then drives the client's Swing windows for the tests. It also
 * starts web manager processes from stubs.WebManager on chosen addresses and ports, waiting until
 * each one accepts connections, and kills them all when the JVM exits. Every read of Swing state
 * goes through invokeAndWait, so no test thread touches components directly. The polling helpers
 * (waitFor, window, message, opened) give the asynchronous client time to react instead of
 * sleeping for fixed periods.
 */
package clusterlist;

import clusterlist.gui.main.CLMMain;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the cluster list once, as its users start it, with settings of the tests, and drives
 * its windows; starts stand-in web managers.
 */
public class Gui {
    /**
     * The temporary directory holds the settings, logs, keystore and cluster files. Its being
     * non-null also marks the client as started.
     */
    public static Path dir;
    /**
     * Table row count right after startup, so tests can compare against what the client already
     * listed; -1 until start has run.
     */
    public static int rowsAtStart = -1;
    /**
     * Every process started by webManager, killed by the shutdown hook installed in start.
     */
    private static final List<Process> managers = new ArrayList<>();

    /**
     * Synchronized together with the dir check, so concurrent or repeated callers start the client
     * only once.
     */
    public static synchronized void start() throws Exception {
        if (dir != null) {
            return;
        }
        dir = Files.createTempDirectory("clusterlist");
        Path browser = dir.resolve("browser.sh");
        // The fake browser appends each URL it is given to browser.log, so tests can read which
        // pages the client opened.
        Files.writeString(browser, "#!/bin/sh\necho \"$1\" >> " + dir.resolve("browser.log") + "\n");
        browser.toFile().setExecutable(true);
        int udp;
        // Binding port 0 lets the OS pick a free UDP port; the socket is closed before the client
        // binds that port itself.
        try (DatagramSocket s = new DatagramSocket(0)) {
            udp = s.getLocalPort();
        }
        Path settings = dir.resolve("clusterlist.properties");
        // Polling every 4 s keeps the update tests short; browser.path points at the script
        // written above.
        Files.writeString(settings, "udp.port=" + udp + "\nbrowser.open.mode=2\nbrowser.path=" + browser
                + "\nprotocol=http\nclient.version=1\npolling.interval=4\n");
        System.setProperty("clusterlist.log", dir.resolve("clusterlist.log").toString());
        // the stand-in makes the keystore the HTTPS web managers serve with, and the client trusts
        new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "stubs.WebManager", "keystore", dir.resolve("keystore.p12").toString()).inheritIO().start().waitFor();
        // The trust store properties are read when the default SSL context is first created, so
        // they must be set before CLMMain.main starts the client.
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("keystore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        CLMMain.main(new String[] { settings.toString() });
        // Read on the event thread after main returns, so it counts the rows the client loaded at
        // startup.
        edt(() -> rowsAtStart = CLMMain.getInstance().getTable().getRowCount());
        // Without the hook, the web manager processes could outlive the test JVM and keep their
        // ports.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> managers.forEach(Process::destroyForcibly)));
    }

    /** A cluster file for the stand-in web manager. */
    public static Path cluster(String name, String managerIP, int port, String more) throws IOException {
        // The file is named after the cluster, so two clusters with the same name in one run
        // overwrite each other's file.
        Path file = dir.resolve(name + ".properties");
        // Status 0 is written directly before manager.ip. ClusterUpdatesTest relies on that order
        // when it replaces "status=0\nmanager".
        Files.writeString(file, "name=" + name + "\nstatus=0\nmanager.ip=" + managerIP + "\nmanager.port=" + port
                + "\ncomment=" + name + " comment\nservers=srv1\nserver.srv1.status=0\nserver.srv1.platform=Linux\n"
                + "server.srv1.product=Cluster\nserver.srv1.version=1.0\nserver.srv1.ips=" + managerIP + "\n" + more);
        return file;
    }

    /** Starts a stand-in web manager and waits until it answers. */
    public static Process webManager(String address, int port, Path clusterFile, boolean https) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "stubs.WebManager", address, String.valueOf(port),
                clusterFile.toString()));
        if (https) {
            // The https flag adds the keystore made in start, which the client trusts through
            // javax.net.ssl.trustStore.
            cmd.addAll(List.of("https", dir.resolve("keystore.p12").toString()));
        }
        // Output goes to wm-address-port.txt in dir, one log per web manager.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(dir.resolve("wm-" + address + "-" + port + ".txt").toFile()).start();
        managers.add(p);
        // Retries a TCP connect for up to 20 s, so the caller gets the process only after its port
        // accepts connections.
        waitFor(20000, () -> {
            try (Socket s = new Socket(address, port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return p;
    }

    public static int freePort() throws IOException {
        // The server socket is closed on return, so the port is free but not reserved.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Checks every 50 ms until done returns true or the deadline passes. A final check after the
     * deadline means a condition that turns true in the last interval still counts. With zero or
     * negative millis it checks once.
     */
    public static boolean waitFor(long millis, Supplier<Boolean> done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (done.get()) {
                return true;
            }
            Thread.sleep(50);
        }
        return done.get();
    }

    public static void edt(Runnable r) throws Exception {
        // Blocks until r has run on the event thread; invokeAndWait throws if called from the
        // event thread itself.
        SwingUtilities.invokeAndWait(r);
    }

    public static <T> T onEdt(Supplier<T> s) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        // The AtomicReference carries the result from the event thread back to the caller.
        SwingUtilities.invokeAndWait(() -> out.set(s.get()));
        return out.get();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's runtime class, not its superclasses. A
            // missing or inaccessible field ends up as an IllegalStateException.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setField(Object owner, String name, Object value) {
        try {
            // Same lookup as field, so it reaches only fields declared on the owner's own class.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Chooses the menu entry (menu, item) without waiting for what it opens. */
    public static void menu(int menu, int item) throws Exception {
        JMenuItem entry = onEdt(() -> CLMMain.getInstance().getTopFrame().getJMenuBar().getMenu(menu).getItem(item));
        // The click is queued rather than run with invokeAndWait, because a modal dialog it opens
        // would block the test thread until the dialog closed.
        SwingUtilities.invokeLater(entry::doClick);
    }

    /** Waits until the register dialog has handled its opening (it then has its default button). */
    public static void opened(javax.swing.JDialog d) throws Exception {
        // The result of the wait is not checked, so after 10 s the method returns whether or not
        // the dialog has its default button.
        waitFor(10000, () -> {
            try {
                return onEdt(() -> d.getRootPane().getDefaultButton() != null);
            } catch (Exception e) {
                return false;
            }
        });
    }

    public static String menuText(int menu, int item) throws Exception {
        return onEdt(() -> CLMMain.getInstance().getTopFrame().getJMenuBar().getMenu(menu).getItem(item).getText());
    }

    /** The showing window of that class, waiting for it. */
    public static <T extends Window> T window(Class<T> type) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        // Takes the first showing window of that class found in Window.getWindows, and throws
        // AssertionError if none shows within 10 s.
        waitFor(10000, () -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found.set(type.cast(w));
                    return true;
                }
            }
            return false;
        });
        if (found.get() == null) {
            throw new AssertionError("no " + type.getSimpleName() + " showing");
        }
        return found.get();
    }

    private static JOptionPane optionPane(Container c) {
        // Depth-first search through nested containers, returning the first JOptionPane found or
        // null.
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane) {
                return (JOptionPane) child;
            }
            if (child instanceof Container) {
                JOptionPane p = optionPane((Container) child);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Waits for a message box, closes it and returns its message. */
    public static String message() throws Exception {
        AtomicReference<String> text = new AtomicReference<>();
        waitFor(15000, () -> {
            try {
                // The scan and the dispose both run on the event thread, so the dialog is closed
                // before the test thread goes on.
                return onEdt(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            JOptionPane p = optionPane(((JDialog) w).getContentPane());
                            if (p != null) {
                                // String.valueOf turns a non-string message into its toString, and
                                // a null message into "null".
                                text.set(String.valueOf(p.getMessage()));
                                w.dispose();
                                return true;
                            }
                        }
                    }
                    return false;
                });
            } catch (Exception e) {
                return false;
            }
        });
        if (text.get() == null) {
            throw new AssertionError("no message box showing");
        }
        return text.get();
    }

    /** The table's cell texts, a row a line, cells joined by " | ". */
    public static String table() throws Exception {
        return onEdt(() -> {
            javax.swing.JTable t = CLMMain.getInstance().getTable();
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < t.getRowCount(); r++) {
                for (int c = 0; c < t.getColumnCount(); c++) {
                    sb.append(c > 0 ? " | " : "").append(t.getValueAt(r, c));
                }
                sb.append('\n');
            }
            return sb.toString();
        });
    }
}
