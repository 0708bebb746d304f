/*
 * Stand-in for a Windows host: runs a main class with os.name set to "Windows 10", so that the
 * program takes its Windows path on this machine. The JDK's socket and process classes read
 * os.name when they first load, so they are loaded before the name is changed (a -Dos.name=Windows
 * on the command line would make every socket and command fail).
 * Usage: java -cp ... stubs.WindowsHost <main class> [args...]
 */
package stubs;

import java.net.ServerSocket;
import java.util.Arrays;

public class WindowsHost {
    public static void main(String[] args) throws Exception {
        new ServerSocket(0).close();
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "Windows 10");
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
