/*
 * Runs a MeasureThread subclass on the test thread against a resource monitor that replays
 * scripted statuses, 1 normal and 0 abnormal. When the statuses run out, it throws
 * StopMeasureException to end the loop. The static results list is shared: queued fills it before
 * run, and GivenResults drains it one value per get. After the run, the commands on
 * JVMSaverMain.actionqueue show which state changes were taken.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import static org.junit.Assert.assertEquals;

import com.zenlabex.jp.ha.jvmsaver.InProcess;
import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.action.ActionQueue;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMeasureException;
import com.zenlabex.jp.ha.jvmsaver.monitor.AnalyzeResult;
import com.zenlabex.jp.ha.jvmsaver.monitor.IResourceMonitor;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

/** MeasureThread's change-count state machine, fed by a resource whose results are given. */
public class ChangeCountTest {
    /**
     * Static so that GivenResults, created inside getResource, reads what queued put in.
     */
    private static final LinkedList<Integer> results = new LinkedList<>();

    /** Hands out the given results, then stops measuring. */
    static class GivenResults implements IResourceMonitor {
        private int next;

        public void get() {
            if (results.isEmpty()) {
                // Running out of results is how run ends.
                throw new StopMeasureException(null);
            }
            next = results.poll();
        }

        public HashMap<String, AnalyzeResult> analyze(int error_count, int mornitor_status) {
            AnalyzeResult r = new AnalyzeResult();
            r.setStatus(next);
            r.setReason("Thread");
            HashMap<String, AnalyzeResult> m = new HashMap<>();
            m.put("Thread", r);
            return m;
        }
    }

    static class GivenMeasureThread extends MeasureThread {
        GivenMeasureThread(JVMSaverSetting setting) throws Exception {
            super("Given", new ThreadSync(), null, setting);
        }

        protected int getChangeCount() {
            return conf.getIntValue("change.count");
        }

        protected int getMeasureInterval() {
            return 1;
        }

        protected Object[][] getResource() {
            return new Object[][] { { new GivenResults(), "Thread" } };
        }

        protected HashMap<String, MeasureInfo> getMeasureInfo() {
            HashMap<String, MeasureInfo> m = new HashMap<>();
            // The resource's command; the reason is appended, giving /bin/echo Thread in the
            // queue.
            m.put("Thread", new MeasureInfo("/bin/echo"));
            return m;
        }

        public ArrayList<String> getMonitorField() {
            return new ArrayList<>(List.of("Thread"));
        }
    }

    private List<String> queued(int changeCount, Integer... given) throws Throwable {
        InProcess.conf("change.count = " + changeCount);
        InProcess.script("up.sh");
        JVMSaverSetting setting = InProcess.setting("monname = m", "jvm.name = j", "jvm.servertype = sun",
                "jvm.port = 1000", "action.up.runcommand = bin/up.sh");
        setting.connectionFlag = 0;
        // An earlier run may have left the finish count at zero; one is added back first.
        if (JVMSaverMain.finish.getCount() == 0) {
            JVMSaverMain.finish.addSync();
        }
        JVMSaverMain.actionqueue.clear();
        results.clear();
        results.addAll(Arrays.asList(given));
        MeasureThread mt = new GivenMeasureThread(setting);
        MonitorThread listener = new MonitorThread(new ThreadGroup("test"), "listener", new ThreadSync());
        listener.runningMeasureThreads.add(mt);
        mt.setListener(listener);
        // Called directly, not started, so the loop runs on this thread and returns once the
        // results run out.
        mt.run();
        List<String> out = new ArrayList<>();
        for (ActionQueue.ActionQueueData ad : JVMSaverMain.actionqueue) {
            // The install prefix is stripped so the expectations do not depend on where it is.
            out.add(ad.getCmdPath(0).replace(InProcess.install.toString(), ""));
        }
        return out;
    }

    /**
     * With change.count 2 the statuses 0,1,0,0,1,0,1,1 go: 0 pends abnormal, 1 is taken at once
     * (up.sh), 0 and 0 switch to abnormal (echo), 1 pends, 0 clears it, and 1 and 1 switch back
     * (up.sh).
     */
    @Test
    public void aChangeIsTakenAfterChangeCountResultsInARow() throws Throwable {
        // from the start, normal is taken at once and abnormal after change.count results;
        // a result equal to the current state clears a pending change
        assertEquals(List.of("/bin/up.sh", "/bin/echo Thread", "/bin/up.sh"),
                queued(2, 0, 1, 0, 0, 1, 0, 1, 1));
        // With change.count 1 the first 0 switches at once; the second equals the state and adds
        // nothing.
        assertEquals(List.of("/bin/echo Thread"), queued(1, 0, 0));
    }
}
