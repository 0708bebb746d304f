package com.zenlabex.jp.ha.jvmsaver.action;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.exceptions.ActionException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.thread.MonitorThreadGroup;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  Administration command execution class<br>
 *  Administration command handing is the defined command designated
 *  by monitor setting file, by Application server scripts executing by Process.exec().
 */
public class Action extends Thread{

    /**Thread start parameter.*/
    private ActionQueue.ActionQueueData ad;

    /**The position which starts with action array.*/
    private int path_index;

    /**JVMSaver Called Action Command.*/
    private String[] command;

    /**The standard output result that performed action.*/
    private String stdout;

    /**The standard error result that performed action.*/
    private String stderr;

    /**Process object.*/
    private Process process;

    /**Process end state.*/
    private int exitValue = -1;

    /**Monitor module side destroy flag();*/
    private boolean isDestroyed = false;

    /**Log reserved place.*/
    Object[] arg = new Object[5];

    /**
     *  Such startups class instance specifying Action for monitored item.
     *
     *  @param ad ActionQueueData
     *  @param path_index Action list array position
     */
    public Action(ActionQueue.ActionQueueData ad,int path_index){
        this.path_index = path_index;
        this.ad = ad;

        // Log argument slots: 0 is the JVM name, 1 the command line, 2 the exit code, 3 stdout, 4
        // stderr.
        arg[0] = ad.jvm_name;
    }

    /**
     *  Such startups class instance specifying CommanD to execute.
     *
     *  @param jvm_name Java application server name
     *  @param command Startup parameter
     */
    public Action(String jvm_name,String[] command){
        arg[0] = jvm_name;
        this.command = command;
    }

    /**
     *  It Takes out standard output result.
     *
     *  @return String The standard output result.
     */
    public String getStdout(){
        return stdout;
    }

    /**
     *  It Takes out standard error result.
     *
     *  @return String The standard error result.
     */
    public String getStderr(){
        return stderr;
    }

    /**
     *  standard input, standard output, and standard error deals with,
     *  with start of AdminCommand execution process command execution.<br>
     */
    @Override
    public void run(){
        boolean bln_gap_chk = false;

        //Administration command analysis
        String[] cmd;
        if (command != null) {
            cmd = command;
            // An empty command returns without any log entry. The same applies to an empty queue
            // path below.
            if (null == cmd[0] || 0 == cmd[0].length()) {
                return;
            }
            // A command equal to the configured "path.gap" value is logged with the gapchk message
            // ids instead of the action ones.
            if (cmd[0].equals(JVMSaverMain.conf.getStringValue("path.gap"))) {
                bln_gap_chk = true;
            }
        }
        else {
            // cmd divide
            List<String> cmdlist = new ArrayList<String>();
            String cmd_args = ad.path[path_index];
            if (null == cmd_args || 0 == cmd_args.length()) {
                return;
            }
            String[] cmd_option = null;
            if ( JVMSaverMain.current_os.indexOf("windows") < 0 ) {
                // Separated by a blank (["""]delete)
                cmd_option = cmd_args.trim().replace("\"", "").replace("\t", " ").split(" ");
            }
            else {
                // Separated by ""
                cmd_option = cmd_args.trim().replaceFirst("\"", "").split("\"");
            }
            cmdlist.add(cmd_option[0]);
            for (int i = 1; i < cmd_option.length; i++) {
                if (0 != cmd_option[i].trim().length()) {
                    ///// win ->java -cp / aix -> java -cp  "xxxxx.jar -arg args"
                    // Get response specification option
                    List<String> option_list = Arrays.asList(cmd_option[i].trim().split(" "));
                    // Inspection response specification option blank existence, and if there are,
                    // the element of those blanks carries out element elimination
                    for (int j = 0; j < option_list.size(); j++) {
                        if (0 != option_list.get(j).trim().length()) {
                            cmdlist.add(option_list.get(j).trim());
                        }
                    }
                }
            }
            cmd = new String[cmdlist.size()];
            cmdlist.toArray(cmd);
        }

        String strcmd = cmd[0];

        // Build the log string and strip surrounding quotes (and trailing backslash on Windows)
        for (int i = 1; i < cmd.length; i++) {
            strcmd += " " + cmd[i].trim();
            if (cmd[i].startsWith("\"") && cmd[i].endsWith("\"")) {
                cmd[i] = cmd[i].substring(1, cmd[i].length() - 1);
            }
            if (JVMSaverMain.current_os.indexOf("windows") >= 0) {
                if (cmd[i].endsWith("\\")) {
                    cmd[i] = cmd[i].substring(0, cmd[i].length() - 1);
                }
            }
        }

        arg[1] = strcmd;

        if (bln_gap_chk) {
            JVMSaverLogger.writeJVMSaverLog("gapchk_action_001",arg);
        } else {
            JVMSaverLogger.writeJVMSaverLog("action_001",arg);
        }

        try{
            // Administration command execution
            int exit;

            exit = action(cmd);
            arg[2] = exit;
            arg[3] = stdout;
            arg[4] = stderr;

            if (bln_gap_chk) {
                JVMSaverLogger.writeJVMSaverLog("gapchk_action_002",arg);
            } else {
                JVMSaverLogger.writeJVMSaverLog("action_002",arg);
            }

        }catch(ActionException e){
            // Administration command execution Error
            JVMSaverLogger.writeJVMSaverLog("action_003",arg,e);
        }
    }


    /**
     *  Administration command execution<br>
     *  <ol><li>Administration command is Process executed by exec.</ol>
     *
     * @param command AdminCommand
     * @return int Command execution waiting result
     * @exception ActionException Administration command execution Exception
     */
    private int action(String[] command)
        throws ActionException{
        try{
            // Cleared first, so a failed run never reports output from an earlier call.
            stdout = "";
            stderr = "";
            // Acquiring standard output
            StringBuffer sb1 = new StringBuffer();
            // Acquiring standard error
            StringBuffer sb2 = new StringBuffer();

            // Administration command execution
            process = Runtime.getRuntime().exec(command);

            // standard output buffer processing Thread to process 1 of
            ProcessStream ps1 = new ProcessStream(process.getInputStream(),sb1);
            ps1.start();

            // standard error buffer processing Thread to process 2 of
            ProcessStream ps2 = new ProcessStream(process.getErrorStream(),sb2);
            ps2.start();

            // End waiting Administration command
            process.waitFor();
            // It waits until 1 and 2 processing ends.
            ps1.join();
            ps2.join();

            stdout = sb1.toString();
            stderr = sb2.toString();

            exitValue = process.exitValue();

            return exitValue;
        }catch(Throwable e){
            // On any failure the child is destroyed, and isDestroyed stops the reader threads from
            // logging the read errors that follow. If checkMonitorStopped throws, the current
            // exitValue (-1 if the process never finished) is returned instead of throwing
            // ActionException.
            stopAction();
            try {
                MonitorThreadGroup.checkMonitorStopped(e);
            } catch (Throwable te) {
                return exitValue;
            }
            throw new ActionException(e);
        }

    }

    /**
     *  Administration command execution Process StandardInputOutput processing class<br>
     */
    private class ProcessStream extends Thread{

        /**Acquiring Stream.*/
        private InputStream is;

        /**Acquired result come out.*/
        private StringBuffer sb;

        /***
         * constructor
         * @param is Acquiring Stream (Input standard option)
         * @param sb Acquired result come out
         */
        private ProcessStream(InputStream is, StringBuffer sb){
            this.is = is;
            this.sb = sb;
        }

        /**
         *  It executes it to read from commnd execution acquiring Stream.<br>
         */
        @Override
        public void run(){
            BufferedReader br;
            String line;
            try{
                br = new BufferedReader(
                        new InputStreamReader(is));
                while((line = br.readLine()) != null){
                    // Every line gets the platform line separator, including a last line that had
                    // no newline.
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                br.close();

            }catch(Throwable e){
                try {
                    MonitorThreadGroup.checkMonitorStopped(e);
                } catch (Throwable te) {
                    return;
                }
                // Read errors caused by stopAction are not logged.
                if (!isDestroyed) {
                JVMSaverLogger.writeJVMSaverLog("action_err_001",arg,e);
                }

            }
        }
    }

    /**
     *  Administration command execution process destroy.
     */
    public void stopAction() {
        if (process != null) {
            process.destroy();
            isDestroyed = true;
        }
    }

    /**
     * Stays -1 until the process finishes normally.
     */
    public int getExitValue() {
        return exitValue;
    }
}
