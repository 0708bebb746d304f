/*
 * Builds a MemoryMonitor over a private MBean server that holds one fake G1 survivor pool, then
 * checks the status analyze reports under HeapKey: 0 when the pool is over its 50 percent
 * threshold, 1 otherwise. A dynamic proxy answers the pool's calls with fixed usage, and get runs
 * before analyze so the figures are read first.
 */
package com.zenlabex.jp.ha.jvmsaver.monitor;

import static org.junit.Assert.assertEquals;

import com.zenlabex.jp.ha.jvmsaver.InProcess;
import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Proxy;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.Test;

/** MemoryMonitor's percent thresholds on the pools of the monitored JVM. */
public class MemoryMonitorTest {

    /** A survivor pool using 'used' bytes of 'max'. */
    private static MemoryMonitor monitor(long used, long max) throws Throwable {
        InProcess.conf("log.level = DEBUG");
        // nanoTime gives each built monitor its own jvm.name.
        JVMSaverSetting setting = InProcess.setting("monname = m", "jvm.name = m" + System.nanoTime(),
                "jvm.servertype = sun", "jvm.port = 1000", "memory.survivor.check = 1", "memory.survivor.threshold = 50");
        // Committed equals used, since MemoryUsage refuses a committed size below used or above a
        // defined max.
        MemoryUsage usage = new MemoryUsage(0, used, used, max);
        MemoryPoolMXBean pool = (MemoryPoolMXBean) Proxy.newProxyInstance(MemoryPoolMXBean.class.getClassLoader(),
                new Class<?>[] { MemoryPoolMXBean.class }, (p, method, args) -> {
                    switch (method.getName()) {
                    case "getName":
                        return "G1 Survivor Space";
                    case "getType":
                        return MemoryType.HEAP;
                    case "getUsage":
                    case "getPeakUsage":
                        return usage;
                    default:
                        return null;
                    }
                });
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        // The true flag registers it as an MXBean, under the name form the platform uses for its
        // memory pools.
        mbs.registerMBean(new StandardMBean(pool, MemoryPoolMXBean.class, true),
                new ObjectName("java.lang:type=MemoryPool,name=G1 Survivor Space"));
        MemoryMonitor m = new MemoryMonitor(InProcess.connect(mbs), setting, JVMSaverMain.conf);
        m.get();
        return m;
    }

    @Test
    public void percentOfMaxRaisesTheAlarmAndAPoolWithoutMaxCountsAsNormal() throws Throwable {
        // 60 of 100 is 60 percent, over the threshold of 50, so status 0.
        assertEquals(0, monitor(60, 100).analyze(0, 1).get(MemoryMonitor.HeapKey).getStatus());
        // With max 0 there is no percent to take, and the pool is reported normal.
        assertEquals(1, monitor(0, 0).analyze(0, 1).get(MemoryMonitor.HeapKey).getStatus());
    }
}
