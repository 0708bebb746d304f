/*
 * Checks how the shared JVMSaverMain.actionqueue turns a state change of one monitored JVM into
 * commands, and runs one of them. An abnormal result while do_action is 1 yields the resource's
 * command with its reason appended, then the common down command. It also sets do_action to 0 and
 * appends an event line to tmp/clpjrashm.log. A further abnormal result then yields no command,
 * and a normal result yields the up command.
 */
package com.zenlabex.jp.ha.jvmsaver.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenlabex.jp.ha.jvmsaver.InProcess;
import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;
import com.zenlabex.jp.ha.jvmsaver.thread.MeasureThread.MeasureInfo;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** How the commands of a state change are put together and run. */
public class ActionCommandTest {

    @Test
    public void abnormalRunsResourceCommandWithReasonAndTheCommonCommandOnce() throws Throwable {
        InProcess.conf("log.level = DEBUG");
        String echo = InProcess.script("echo.sh");
        InProcess.script("down.sh");
        InProcess.script("up.sh");
        JVMSaverSetting setting = InProcess.setting("monname = m", "jvm.name = j", "jvm.servertype = sun",
                "jvm.port = 1000", "action.down.runcommand = bin/down.sh", "action.up.runcommand = bin/up.sh");
        Object[] args = { "j", "Thread" };

        // With do_action at 1 the down commands are queued; the call sets it back to 0, which is
        // why the next abnormal result gets none.
        setting.do_action = 1;
        ActionQueue.ActionQueueData down = JVMSaverMain.actionqueue.getActionQueueData(
                new MeasureInfo(echo + " \"a b\"\tc", "Thread", 0, 0), setting, "", "", "", "", args);
        assertEquals(echo + " \"a b\"\tc Thread", down.getCmdPath(0));
        // A relative runcommand comes back resolved against the install directory.
        assertEquals(InProcess.install + "/bin/down.sh", down.getCmdPath(1));
        assertEquals(0, setting.do_action);
        List<String> events = Files.readAllLines(InProcess.install.resolve("tmp/clpjrashm.log"));
        assertEquals("12 m Thread", events.get(events.size() - 1));

        ActionQueue.ActionQueueData again = JVMSaverMain.actionqueue.getActionQueueData(
                new MeasureInfo("", "Heap", 0, 0), setting, "", "", "", "", args);
        assertNull(again.getCmdPath(0));
        assertNull(again.getCmdPath(1));

        ActionQueue.ActionQueueData up = JVMSaverMain.actionqueue.getActionQueueData(
                new MeasureInfo("", "", 0, 1), setting, "", "", "", "", args);
        assertEquals(InProcess.install + "/bin/up.sh", up.getCmdPath(0));

        // the command runs without a shell: quotes go, blanks and tabs split the arguments
        Action action = new Action(down, 0);
        action.run();
        assertEquals("a b c Thread", action.getStdout().trim());
        assertEquals(0, action.getExitValue());
    }
}
