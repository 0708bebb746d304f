/*
 * Registers stub WebLogic runtime MBeans in the platform MBean server and builds QueueMonitors
 * over it with varying wl.* settings. Each check measures twice, changing the stub's figures in
 * between, and reads the status reported under WorkManagerQueue, where 1 is normal and 0 an alarm.
 * Thread-pool pending requests and throughput are checked against thresholds and percent
 * increments. The wl.work.manager list picks which work managers count. Every bean registered is
 * removed after each test, because the platform server lives as long as the JVM.
 */
package com.zenlabex.jp.ha.jvmsaver.monitor;

import static org.junit.Assert.assertEquals;

import com.zenlabex.jp.ha.jvmsaver.InProcess;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;
import com.zenlabex.jp.ha.jvmsaver.thread.QueueAverageMeasureThread;
import com.zenlabex.jp.ha.jvmsaver.thread.ThreadSync;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import stubs.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** QueueMonitor's threshold and increment rules and the wl.work.manager parser. */
public class QueueMonitorTest {
    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    /**
     * Names this instance registered, for tearDown to remove.
     */
    private final List<ObjectName> registered = new ArrayList<>();
    private Pool pool;

    public static class Server implements AppServer.ServerRuntimeMBean {
        public ObjectName getThreadPoolRuntime() {
            try {
                // Points at the pool bean setUp registers under the same name.
                return new ObjectName("com.bea:Type=ThreadPoolRuntime,Name=tp");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Figures the test sets. */
    public static class Pool implements AppServer.ThreadPoolRuntimeMBean {
        /**
         * Set by the tests between the two measurements.
         */
        int pending;
        double throughput;
        public String getName() { return "tp"; }
        public long getCompletedRequestCount() { return 0; }
        public int getExecuteThreadIdleCount() { return 0; }
        public int getHoggingThreadCount() { return 0; }
        public int getStandbyThreadCount() { return 0; }
        public int getExecuteThreadTotalCount() { return 2; }
        public int getPendingUserRequestCount() { return pending; }
        public double getThroughput() { return throughput; }
    }

    public static class WorkManager implements AppServer.WorkManagerRuntimeMBean {
        final String app;
        final String name;
        int pending;
        WorkManager(String app, String name) { this.app = app; this.name = name; }
        public String getApplicationName() { return app; }
        public String getName() { return name; }
        public long getCompletedRequests() { return 0; }
        public int getPendingRequests() { return pending; }
    }

    private <T> void register(T bean, Class<? super T> type, String name) throws Exception {
        ObjectName on = new ObjectName(name);
        // Wrapping in StandardMBean with an explicit interface lets classes such as Server expose
        // an interface not named after them, which plain registration of a standard MBean refuses.
        mbs.registerMBean(new StandardMBean(bean, type), on);
        registered.add(on);
    }

    @Before
    public void setUp() throws Throwable {
        InProcess.conf("log.level = DEBUG");
        pool = new Pool();
        register(new Server(), AppServer.ServerRuntimeMBean.class, "com.bea:Type=ServerRuntime,Name=s");
        register(pool, AppServer.ThreadPoolRuntimeMBean.class, "com.bea:Type=ThreadPoolRuntime,Name=tp");
    }

    @After
    public void tearDown() throws Exception {
        for (ObjectName on : registered) {
            // Without this, the next test's registration of the same names would fail as already
            // registered.
            mbs.unregisterMBean(on);
        }
    }

    private QueueMonitor monitor(String... lines) throws Throwable {
        // The nanoTime suffix gives each monitor its own jvm.name.
        List<String> all = new ArrayList<>(List.of("monname = q", "jvm.name = q" + System.nanoTime(),
                "jvm.servertype = weblogic", "jvm.port = 1000"));
        all.addAll(List.of(lines));
        JVMSaverSetting setting = InProcess.setting(all.toArray(new String[0]));
        return new QueueMonitor(InProcess.connect(mbs), setting, new QueueAverageMeasureThread("q", new ThreadSync(), setting),
                com.zenlabex.jp.ha.jvmsaver.JVMSaverMain.conf);
    }

    /** The status after measuring twice, first with the figures given, then with the second ones. */
    private int twice(QueueMonitor m, Runnable first, Runnable second) throws Exception {
        first.run();
        m.get();
        // This first result is dropped; the measurement serves as the base the increments are
        // taken from.
        m.analyze(0, 0);
        second.run();
        m.get();
        return m.analyze(0, 0).get("WorkManagerQueue").getStatus();
    }

    @Test
    public void threadPoolThresholdsAndIncrements() throws Throwable {
        QueueMonitor threshold = monitor("wl.tp.pending.requests.chkthreshold = 1", "wl.tp.pending.requests.threshold = 10",
                "wl.tp.pending.requests.chkincrement = 0", "wl.tp.throughput.chkincrement = 0");
        assertEquals(1, twice(threshold, () -> pool.pending = 0, () -> pool.pending = 9));
        // 10 reaches the threshold of 10, so a value equal to it already raises the alarm.
        assertEquals(0, twice(threshold, () -> pool.pending = 0, () -> pool.pending = 10));

        // increments are percents of the previous figure; from 0 there is none
        QueueMonitor increment = monitor("wl.tp.pending.requests.increment = 50", "wl.tp.throughput.chkincrement = 0");
        // 10 to 14 is a 40 percent rise, under 50; 10 to 15 is 50 percent and raises the alarm.
        assertEquals(1, twice(increment, () -> pool.pending = 10, () -> pool.pending = 14));
        assertEquals(0, twice(increment, () -> pool.pending = 10, () -> pool.pending = 15));
        assertEquals(1, twice(increment, () -> pool.pending = 0, () -> pool.pending = 100));

        QueueMonitor throughput = monitor("wl.tp.pending.requests.chkincrement = 0", "wl.tp.throughput.increment = 100",
                "wl.tp.throughput.chkthreshold = 1", "wl.tp.throughput.threshold = 50");
        // 10 to 20.5 is a 105 percent rise, at least the 100 set, and raises the alarm; 19.9 is 99
        // percent and does not. 50 is at the threshold and is also a 400 percent rise.
        assertEquals(0, twice(throughput, () -> pool.throughput = 10, () -> pool.throughput = 20.5));
        assertEquals(1, twice(throughput, () -> pool.throughput = 10, () -> pool.throughput = 19.9));
        assertEquals(0, twice(throughput, () -> pool.throughput = 10, () -> pool.throughput = 50));

        // a negative count ends the checks as normal
        QueueMonitor negative = monitor("wl.tp.pending.requests.chkthreshold = 1", "wl.tp.pending.requests.threshold = 1");
        // The first figure, 5, is over the threshold, but only the second measurement's status is
        // read.
        assertEquals(1, twice(negative, () -> pool.pending = 5, () -> pool.pending = -1));
    }

    @Test
    public void workManagersNamedInTheSettingAreCheckedAndTheOthersNot() throws Throwable {
        WorkManager wm1 = new WorkManager("app1", "wm1");
        WorkManager other = new WorkManager("app1", "other");
        WorkManager def = new WorkManager("app2", "default");
        register(wm1, AppServer.WorkManagerRuntimeMBean.class, "com.bea:Type=WorkManagerRuntime,Name=wm1,ApplicationName=app1");
        register(other, AppServer.WorkManagerRuntimeMBean.class, "com.bea:Type=WorkManagerRuntime,Name=other,ApplicationName=app1");
        register(def, AppServer.WorkManagerRuntimeMBean.class, "com.bea:Type=WorkManagerRuntime,Name=default,ApplicationName=app2");
        // app1 names wm1 and wm2, of which only wm1 is registered; app2 stands alone.
        String[] lines = { "wl.wm.check = 1", "wl.work.manager = app1[wm1, wm2] ; app2",
                "wl.wm.pending.requests.chkthreshold = 1", "wl.wm.pending.requests.threshold = 5",
                "wl.wm.pending.requests.chkincrement = 0", "wl.tp.pending.requests.chkincrement = 0",
                "wl.tp.throughput.chkincrement = 0" };
        QueueMonitor m = monitor(lines);
        // other is not named, so 50 pending on it leaves the status normal.
        assertEquals(1, twice(m, () -> other.pending = 0, () -> other.pending = 50));
        assertEquals(0, twice(m, () -> wm1.pending = 0, () -> wm1.pending = 5));
        // Reset so that wm1 does not raise the alarm in the next monitor.
        wm1.pending = 0;
        // A new monitor; app2 alone is expected to check its work manager named default, which
        // reaches 5.
        assertEquals(0, twice(monitor(lines), () -> def.pending = 0, () -> def.pending = 5));
    }
}
