package clusterlist.log;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The program's log: java.util.logging to the file named by the system property clusterlist.log
 * (clusterlist.log in the working directory when unset).
 */
public class ClsWebmanagerLog {
    private static ClsWebmanagerLog instance = null;

    private final Logger logger = Logger.getLogger("clusterlist");

    public static synchronized ClsWebmanagerLog getInstance() {
        if (instance == null) {
            instance = new ClsWebmanagerLog();
        }
        return instance;
    }

    private ClsWebmanagerLog() {
        logger.setLevel(Level.ALL);
        logger.setUseParentHandlers(false);
        try {
            FileHandler file = new FileHandler(System.getProperty("clusterlist.log", "clusterlist.log"), true);
            file.setFormatter(new SimpleFormatter());
            file.setLevel(Level.ALL);
            logger.addHandler(file);
        } catch (IOException e) {
            logger.setUseParentHandlers(true);
            logger.log(Level.WARNING, "cannot open the log file", e);
        }
    }

    /** Logs the pattern with its {0}, {1}, ... filled in. */
    public void writeLog(Level level, String pattern, Object... args) {
        logger.log(level, pattern, args);
    }
}
