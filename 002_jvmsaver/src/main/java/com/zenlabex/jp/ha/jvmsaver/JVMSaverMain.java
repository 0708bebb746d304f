package com.zenlabex.jp.ha.jvmsaver;

import com.zenlabex.jp.ha.jvmsaver.action.ActionQueue;
import com.zenlabex.jp.ha.jvmsaver.admin.AdminSocket;
import com.zenlabex.jp.ha.jvmsaver.admin.AdminSocketThread;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverConf;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;
import com.zenlabex.jp.ha.jvmsaver.thread.ActionThread;
import com.zenlabex.jp.ha.jvmsaver.thread.MonitorAdminThread;
import com.zenlabex.jp.ha.jvmsaver.thread.ThreadExceptionHandler;
import com.zenlabex.jp.ha.jvmsaver.thread.ThreadSync;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 *  JR-Agent monitor module main. Main class of monitor module.
 */
public class JVMSaverMain {
        /**
         * Configuration file reading class<br>
         */
        public static JVMSaverConf  conf;

        /**Monitor configuration information List.*/
        private static List<JVMSaverSetting> settings;

        /**Lock object for monitor startup.*/
        private static ThreadSync sync      = new ThreadSync();

        /**An instance that handles the Exception thrown in None Thread.*/
        private static ThreadExceptionHandler teh = new ThreadExceptionHandler();

        /**Lock object for monitor finishing.*/
        public static final ThreadSync finish = new ThreadSync();

        /**Action request queue.*/
        public static final ActionQueue actionqueue = new ActionQueue();

        /**OS  name*/
        public static String current_os = null;
        /**Admin port of class that receives request from clpjraadmin.*/
        private static AdminSocket adminsocket;
        private static AdminSocketThread adminsocketthread;

        /**Installation route*/
        public static String jrapath = null;

        /**Response dummy file in monitor startup result*/
        private static final String exitcodefile = "exit";

        /**Reading temporary working directory and status-file storing route*/
        public static String path_tmp_default = null;

        /**Stop script */
        public static String path_stop_script = null;


        static{
                System.loadLibrary("clpjraconfread");
        }

        /**
         *  Common setting information acquisition for JA-Admin communication<br>
         *  <ol><li>Acquire All common settings (monitor naming common settings) from configuration file,
         *  and store String Array (format: Key =+ Value)</ol>
         *
         *  @return List List
         */
        protected native String[] getCommonSetting();

        /**
         *  Monitor setting information acquisition<br>
         *  <ol><li>Acquire All information corresponding with acquiring monitoring,
         *  and detected failure from configuration file,
         *  and store String(one line input) 2-dimensional array (format: Key =+ Value)</ol>
         *
         *  @return List List
         */
        protected native String[][] getMonitorSetting();

        /**
         *  shutdown monitor module<br>
         *  <ol><li>Mark End process to each thread<li>Each Thread is Block until End</ol>
         */
        private static void shutdownHook() {
                JVMSaverLogger.writeJVMSaverLog("monitor_main_003");

                // Marks the finish lock first, before waiting, so the worker threads can see that
                // shutdown has begun and lower the sync count this loop waits on.
                finish.delSync();

                // Each waitSync call may block for up to one minute, and the elapsed time is
                // checked only after it returns. The loop stops once the count reaches zero or
                // more than three minutes have passed, so a wait that starts at 2:59 can stretch
                // the total to almost four minutes.
                int to  = 60 * 1000; // 1min
                int to2 = 3 * to; // 3min

                Date d  = new Date();
                long t1 = d.getTime();
                int  cnt;
                long t2;
                do{
                    cnt = sync.waitSync(to);
                    t2 = new Date().getTime();
                }while(((t2-t1) <= to2) && (cnt > 0));

                // Closes whichever admin listener openAdminPort created: AdminSocket on
                // non-Windows, AdminSocketThread on Windows.
                if (current_os.indexOf("windows") < 0) {
                        adminsocket.close();
                }
                else {
                        adminsocketthread.close();
                }

                JVMSaverLogger.writeJVMSaverLog("monitor_main_002");
                JVMSaverLogger.close();
        }

        public static void daemonize() throws Exception {
        }

        /**
         *  Port open for Admin Monitor action communication.
         */
        private static boolean openAdminPort(){
                // Any Throwable, including a bad "admin.port" value, is logged and turned into
                // false. The caller then exits with code 3.
                try{
                        if (current_os.indexOf("windows") < 0) {
                                adminsocket = new AdminSocket(conf.getIntValue("admin.port"));
                        }
                        else {
                                adminsocketthread = new AdminSocketThread(conf.getIntValue("admin.port"));
                                adminsocketthread.start();
                        }
                        return true;
                }catch(Throwable e){
                        JVMSaverLogger.writeJVMSaverLog("monitor_main_err_005",e);
                        return false;
                }
        }

        /**
         *  jvsmonit main process<br>
         *  <ol><li>Start jvsmonit process</ol>
         *
         *  @param args Installation path, optionally followed by pid file path
         */
        public static void main(String[] args) {

                JVMSaverLogger.init();
                current_os = System.getProperty("os.name");
                if (current_os == null) {
                        System.out.println("Usage: OS name get failed");
                        System.exit(1);
                }
                else {
                        current_os = current_os.toLowerCase();
                }

                if (args.length == 0){
                        System.out.println("Usage: java -cp classpath com.zenlabex.jp.ha.jvmsaver.JVMSaverMain installpath");
                        System.exit(1);
                }

                jrapath = args[0];
                String path = jrapath;
                // path always ends with a separator before "conf" is added, so the exit code file
                // ends up under "<install>/conf/".
                if (jrapath.charAt(jrapath.length() - 1) != File.separatorChar) {
                        path += File.separatorChar;
                }
                else {
                        jrapath = jrapath.replaceFirst(Pattern.quote(File.separator) + "$", "");
                }
                path = path + "conf";
                path = path + File.separatorChar;
                String clppath = null;
                if (jrapath.endsWith(File.separator + "ha" + File.separator + "jra")) {
                        // The regex is one or more separators followed by "ha<sep>jra" at the end;
                        // it strips that tail to get the cluster root, e.g. "/opt/x/ha/jra" gives
                        // "/opt/x". On Windows the backslash is doubled below so the regex reads
                        // it as a literal separator.
                        String repstr = File.separatorChar + "*ha" + File.separatorChar + "jra$";
                        if ( repstr.indexOf("\\") != -1 ) {
                                repstr = repstr.replaceAll("\\\\","\\\\\\\\");
                        }
                        clppath = jrapath.replaceFirst(repstr, "");
                }
                else {
                        // Same idea for an install path given through the bin directory, e.g.
                        // "/opt/x/ha/jra/bin/.." gives "/opt/x".
                        String repstr = File.separatorChar + "*ha" + File.separatorChar + "jra" + File.separatorChar + "bin" + File.separatorChar + "..$";
                        if ( repstr.indexOf("\\") != -1 ) {
                                repstr = repstr.replaceAll("\\\\","\\\\\\\\");
                        }
                        clppath = jrapath.replaceFirst(repstr, "");
                }
                JVMSaverConf.path_log_default = clppath + File.separator + "log" + File.separator + "ha" + File.separatorChar + "jra";
                File logdir = new File(JVMSaverConf.path_log_default);
                if (!logdir.isDirectory()) {
                        // create log directory
                        try {
                                if (!logdir.mkdirs()) {
                                        System.exit(1);
                                }
                        }
                        catch (SecurityException e) {
                                System.out.println("Usage: Can't make Directory, and stop Java Resource Agent.");
                                System.exit(1);
                        }
                }

                // A stale exit code from an earlier run is removed first, so whoever reads the
                // file only sees the result of this startup. Windows never writes this file.
                if (current_os.indexOf("windows") < 0) {
                        // The previous exit code file is deleted
                        deleteExitCodeFile(path);
                }

                setDefaultPath(jrapath);

                String pid = null;

                if (current_os.indexOf("windows") < 0) {
                        if (args.length >= 2) {
                                pid = args[1];
                        }
                }
                else {
                        // On Windows every entry in tmp is deleted at startup. listFiles gives
                        // null when the directory cannot be listed, and failed deletes are
                        // ignored.
                        cleanUp(path_tmp_default);
                }
                conf = new JVMSaverConf();
                JVMSaverMain ccr = new JVMSaverMain();
                try {
                        String[] cmnsetting = ccr.getCommonSetting();
                        // It checks setting information to acquiring empty.
                        if (cmnsetting.length == 0) {
                                // When acquiring information becomes empty,
                                // Count down End way in accurate exit code file,
                                // and Load Error ended.
                                // [Exit code 1000 Return]
                                if (current_os.indexOf("windows") < 0)
                                        writeExitCode("1000",path);
                                System.exit(2);
                        }
                        // Load setting information of Common
                        conf.readCmnArray(cmnsetting);
                }catch(Throwable e){
                        JVMSaverLogger.writeJVMSaverLog("monitor_main_err_006",e);
                        if (current_os.indexOf("windows") < 0)
                                writeExitCode("1000",path);

                        JVMSaverLogger.writeJVMSaverLog("monitor_main_002");
                        JVMSaverLogger.close();
                        System.exit(2);
                }

                // Log output set by the configuration starts only from here. Earlier messages rely
                // on the defaults from init().
                JVMSaverLogger.open(conf);

                JVMSaverLogger.writeJVMSaverLog("monitor_main_001");

                // Exit code 3 means the admin port could not be opened. No exit code file is
                // written for this case.
                if (!openAdminPort()) {
                        JVMSaverLogger.writeJVMSaverLog("monitor_main_002");
                        JVMSaverLogger.close();
                        System.exit(3);
                }

                if (current_os.indexOf("windows") < 0) {
                        if ( pid != null ) {
                                File pid_file = new File(pid);
                                // The pid file is removed when the JVM exits, and only once the
                                // admin port is open. An earlier exit leaves it in place.
                                pid_file.deleteOnExit();
                        }
                }

                // Monitor setting set Flag
                String[][] monsetting = null;
                int max_jvm = 0;
                try {

                    settings = new ArrayList<JVMSaverSetting>();

                    max_jvm = conf.getIntValue("jvm.count");
                    monsetting = ccr.getMonitorSetting();

                    // It checks setting information to acquiring empty.
                    if (monsetting.length == 0) {
                            // When acquiring information becomes empty,
                            // Count down End way in accurate exit code file,
                            // and Load Error ended.
                            //[Exit code 1000 Return]
                            JVMSaverLogger.writeJVMSaverLog("monitor_main_err_003");
                            if (current_os.indexOf("windows") < 0)
                                    writeExitCode("1000",path);

                            JVMSaverLogger.writeJVMSaverLog("monitor_main_002");
                            JVMSaverLogger.close();
                            // Failures while closing are ignored, so the process still exits with
                            // code 2.
                            try{
                                    if (current_os.indexOf("windows") < 0) {
                                            adminsocket.close();
                                    }
                                    else {
                                            adminsocketthread.close();
                                    }
                            }catch(Throwable te){
                            }
                            System.exit(2);
                    }

                }catch(Throwable e){
                    JVMSaverLogger.writeJVMSaverLog("monitor_main_err_003");
                    if (current_os.indexOf("windows") < 0)
                            writeExitCode("1000",path);

                    JVMSaverLogger.writeJVMSaverLog("monitor_main_002");
                    JVMSaverLogger.close();
                    try{
                            if (current_os.indexOf("windows") < 0) {
                                    adminsocket.close();
                            }
                            else {
                                    adminsocketthread.close();
                            }
                    }catch(Throwable te){
                    }
                    System.exit(2);
                }

                // Each monitor entry is parsed on its own. An entry that throws is logged with its
                // index and skipped. An entry for which readMonArray returns false is skipped
                // without a message.
                for(int i = 0; i < monsetting.length; i++){
                    try{
                        JVMSaverSetting setting = new JVMSaverSetting();
                        if (setting.readMonArray(max_jvm, monsetting[i])){
                            setting.setMonitorFlag();
                            settings.add(setting);
                        }
                    }catch(Throwable e){
                        Object[] arg = new Object[1];
                        arg[0] = i;
                        JVMSaverLogger.writeJVMSaverLog("monitor_main_err_001",arg,e);
                    }
                }

                // Exit code 4, file code "2000": settings were read, but no entry was valid.
                if (settings.isEmpty()) {
                        // No valid monitor target was loaded
                        if (current_os.indexOf("windows") < 0)
                                writeExitCode("2000",path);

                        JVMSaverLogger.writeJVMSaverLog("monitor_main_err_003");
                        JVMSaverLogger.writeJVMSaverLog("monitor_main_002");
                        JVMSaverLogger.close();
                        try{
                                if (current_os.indexOf("windows") < 0) {
                                        adminsocket.close();
                                }
                                else {
                                        adminsocketthread.close();
                                }
                        }catch(Throwable te){
                        }

                        System.exit(4);
                }

                JVMSaverLogger.openWeblogicStat(conf, settings);

                try{
                        daemonize();

                        // ShutdownHook start
                        Runtime.getRuntime().addShutdownHook(new Thread() {
                                        // The hook is registered only after every check has
                                        // passed, so the early System.exit calls above never run
                                        // shutdownHook and its sockets.
                                        @Override
                                        public void run() {
                                                shutdownHook();
                                        }
                        });

                        // It writes in Monitor startup accurate exit code file.
                        if (current_os.indexOf("windows") < 0)
                                writeExitCode("0",path);

                        // Paired with finish.delSync() in the shutdown hook. It is registered
                        // before the worker threads start, so they can watch it from the
                        // beginning.
                        finish.addSync();

                        ActionThread.start(sync,teh);
                        MonitorAdminThread.start(settings,sync);
                }catch(Throwable e){
                    JVMSaverLogger.writeJVMSaverLog("monitor_main_err_004",e);
                    JVMSaverLogger.writeJVMSaverLog("monitor_main_002");
                    System.exit(5);
                }
        }

        /**
         * Monitor Start Result is written to FileResource Agent
         * at which monitor module is monitoring makes Accurate Exit Code<br>
         * Format is Line section only, 1 Line.Line section:Exit code
         *
         * <UL>
         * <li> Exit Code<br>
         * <UL>
         *    <li> 0:Success
         *    <li> Others:Errors </UL></UL>
         *
         * @param code Exit Code
         * @param path Route writing exit code file
         */
        private static void writeExitCode(String code, String path){
                FileWriter fw = null;
                try{
                        // for checking tail FILE SEPARATOR
                        if (path.charAt(path.length() -1) != File.separatorChar) {
                                path += File.separatorChar;
                        }
                        path = path + exitcodefile;
                        fw = new FileWriter(path);
                        fw.write(code);
                        fw.close();
                }catch (Throwable e){
                        JVMSaverLogger.writeJVMSaverLog("monitor_main_err_002",e);
                        try{
                                if ( fw!= null ) {
                                    fw.close();
                                }
                        }catch(Throwable te){
                            te.printStackTrace();
                        }
                }
        }

        /**
         * The previous exit code file is deleted
         *
         * @param path Route writing exit code file
         */
        private static void deleteExitCodeFile(String path){
                try{
                        // for checking tail FILE SEPARATOR
                        if (path.charAt(path.length() -1) != File.separatorChar) {
                                path += File.separatorChar;
                        }
                        path = path + exitcodefile;
                        File file = new File(path);
                        if (file.exists()) { // File exist
                                file.delete();  // File Delete
                        }
                }catch (Throwable e){
                }
        }

        private static void cleanUp(String path){
                try{
                        File dir = new File(path);
                        File[] files = dir.listFiles();
                        if (files != null) {
                                for (File file : files) {
                                        file.delete();
                                }
                        }
                }catch (Throwable e){
                }
        }

        private static void setDefaultPath(String path) {
                // Directory is automatically made when there is not working place under jra
                path_tmp_default = path + File.separator + "tmp";
                File tmpdir = new File(path_tmp_default);
                if (!tmpdir.isDirectory()) {
                        // If tmp cannot be created, the process exits with code 1 and no message,
                        // because the logger is not open yet.
                        if (!tmpdir.mkdirs()) {
                                System.exit(1);
                        }
                }

                JVMSaverConf.path_srv_default = "";

                if (current_os.indexOf("windows") < 0) {
                        // The stored string already includes the "stop" argument.
                        path_stop_script = path + File.separator + "bin" + File.separator + "clpjra_ctrl stop";
                }
                else {
                        path_stop_script = "net stop clpjra";
                }

                // Default route to monitor setting
                MonitorAdminThread.FILE_MONITOR = path + File.separator + "tmp" + File.separator + "%s_mon";
                MonitorAdminThread.FILE_RUNNING = path + File.separator + "tmp" + File.separator + "%s_run";
        }

}
