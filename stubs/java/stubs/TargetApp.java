/*
 * Stand-in for the monitored application: a small Java program that keeps running so that the
 * JVM monitor has a JVM to watch. Started with the JMX options (or found by its name for local).
 * With a control file named on the command line, it keeps as many extra sleeping threads as the
 * number written in that file, re-read every 200 ms, so a thread threshold can be crossed and left.
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class TargetApp {
    public static void main(String[] args) throws Exception {
        Path control = args.length > 0 ? Path.of(args[0]) : null;
        List<Thread> extra = new ArrayList<>();
        while (true) {
            int wanted = 0;
            if (control != null && Files.exists(control)) {
                try {
                    wanted = Integer.parseInt(Files.readString(control).trim());
                } catch (NumberFormatException e) {
                    wanted = 0;
                }
            }
            while (extra.size() < wanted) {
                Thread t = new Thread(() -> {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        // asked to end
                    }
                });
                t.setDaemon(true);
                t.start();
                extra.add(t);
            }
            while (extra.size() > wanted) {
                extra.remove(extra.size() - 1).interrupt();
            }
            Thread.sleep(200);
        }
    }
}
