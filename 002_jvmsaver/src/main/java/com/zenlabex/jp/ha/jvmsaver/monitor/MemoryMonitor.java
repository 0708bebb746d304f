/*
 * Samples heap, non-heap and per-pool memory usage of one monitored JVM through remote MBean
 * proxies and flags the heap or non-heap group as in error when a pool crosses its configured
 * threshold. The constructor proxies the MemoryPool and Memory MBeans once. Each get() refreshes
 * the info map and logs it. analyze() then checks every entry against setting.memoryParam through
 * analyze_threadhold and combines the outcomes into two AnalyzeResults, under HeapKey and
 * NonHeapKey. Thresholds are percentages of a pool's maximum, or megabytes of use when jvmtype is
 * "Oracle Java(usage monitoring)".
 */
package com.zenlabex.jp.ha.jvmsaver.monitor;

import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.FileSizeFilter;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverConf;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;
import com.zenlabex.jp.ha.jvmsaver.thread.MonitorThreadGroup;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * MemoryMonitor
 * Memory情報の管理を行うクラス<br>
 */
public class MemoryMonitor implements IResourceMonitor {

    /**
     * Static, so shared by every instance. It starts true and is cleared permanently the first
     * time any pool named "Nursery", "Old Space" or "Class Memory" is sampled.
     */
    public static boolean jvmtype = true;

    private HashMap<String, MemoryMXBean> mmbeans;
    private HashMap<String, MemoryPoolMXBean> pools;
    /**
     * Latest usage per key: an aggregate HEAP and NON_HEAP entry for each Memory MBean plus one
     * entry per pool; entries are replaced by key and never removed.
     */
    private HashMap<String, MemoryUsageInfo> info;
    /**
     * Reused across calls; each analyze() overwrites both keys.
     */
    private HashMap<String, AnalyzeResult> status = new HashMap<String, AnalyzeResult>();

    //このインスタンスが監視する対象のJVM
    private JVMSaverSetting setting;

    /**
     * Shared log arguments: slot 0 holds the JVM name, and the other slots are rewritten for each
     * message.
     */
    private Object[] arg = new Object[6];
    /**
     * Guards the "no threshold configured" message so it is logged once per instance, for the
     * first unmatched entry only.
     */
    private boolean bln = true;
    private JVMSaverConf conf;

    public static final String HeapKey = "Heap";
    public static final String NonHeapKey = "NonHeap";

    /**
     * コンストラクタ<br>
     */
    @SuppressWarnings("unchecked")
    public MemoryMonitor(IJVMSaverConnect mc, JVMSaverSetting setting, JVMSaverConf conf)
        throws MonitorException {

        assert (mc != null);
        assert (setting != null);
        assert (conf != null);

        //MBeanServerConnection取得
        MBeanServerConnection server = mc.getMBeanServerConnection();

        //監視対象JVMの設定情報
        this.setting = setting;
        this.conf = conf;

        //ログ出力用パラメータ設定
        arg[0] = setting.getStringValue("jvm.name");

        //Use MBeanServer get Memeory Information.
        ObjectName poolName = null;
        ObjectName memName = null;
        try {
            // Wildcard patterns that match every memory pool MBean and the Memory MBean of the
            // target JVM.
            poolName = new ObjectName("java.lang:type=MemoryPool,*");
            memName = new ObjectName("java.lang:type=Memory,*");
        } catch (MalformedObjectNameException e) {
            arg[1] = poolName;
            arg[2] = memName;
            JVMSaverLogger.writeJVMSaverLog("mmmonitor_err_001", arg, e);
            throw new MonitorException(e);
        }

        Set<ObjectName> mbeans;
        try {
            // A null result leaves pools null, and the next get() would then fail on it.
            mbeans = server.queryNames(poolName, null);
            if (mbeans != null) {
                pools = new HashMap<String, MemoryPoolMXBean>();
                Iterator<ObjectName> iterator = mbeans.iterator();
                while (iterator.hasNext()) {
                    ObjectName objName = iterator.next();
                    MemoryPoolMXBean p =
                        ManagementFactory.newPlatformMXBeanProxy(
                                              server,
                                              objName.getCanonicalName(),
                                              MemoryPoolMXBean.class);
                    pools.put(objName.getCanonicalName(), p);
                }
            }

            mbeans = server.queryNames(memName, null);
            if (mbeans != null) {
                mmbeans = new HashMap<String, MemoryMXBean>();

                Iterator<ObjectName> iterator = mbeans.iterator();
                while (iterator.hasNext()) {
                    ObjectName objName = iterator.next();
                    MemoryMXBean p =
                        ManagementFactory.newPlatformMXBeanProxy(
                                              server,
                                              objName.getCanonicalName(),
                                              MemoryMXBean.class);

                    mmbeans.put(objName.getCanonicalName(), p);
                }
            }

            // Created only after both queries succeed; getMemory relies on it being non-null.
            info = new HashMap<String, MemoryUsageInfo>();

        } catch (Exception e) {
            JVMSaverLogger.writeJVMSaverLog("mmmonitor_err_002", arg, e);
            throw new MonitorException(e);
        }
    }

    /**
     * 監視項目の値を取得する<br>
     */
    @Override
    public void get() throws MonitorException {
        try {
            getMemory();
        } catch (Throwable e) {
            //監視スレッド停止チェック
            MonitorThreadGroup.checkMonitorStopped(e);

            JVMSaverLogger.writeJVMSaverLog("mmmonitor_err_003", arg);
            throw new MonitorException(e);
        }
    }

    /**
     * メモリ情報を取得する<br>
     */
    private void getMemory() {

        assert (mmbeans != null);
        assert (pools != null);
        assert (info != null);

        String key1;
        String key2;
        String key;

        // Each Memory MBean contributes two aggregate entries whose poolname is just "HEAP" or
        // "NON_HEAP", so memoryParam rows with those names set their thresholds.
        Iterator<String> it = mmbeans.keySet().iterator();
        while (it.hasNext()) {
            key1 = it.next();
            MemoryMXBean mmb = mmbeans.get(key1);

            // Key example: canonical name plus "_HEAP".
            key2 = MemoryType.HEAP.name();
            key = key1 + "_" + key2;

            MemoryUsageInfo muinfo = new MemoryUsageInfo();
            muinfo.name = key;
            muinfo.poolname = key2;
            muinfo.type = MemoryType.HEAP;
            muinfo.usage = mmb.getHeapMemoryUsage();
            muinfo.memthreshold =
                this.setting.getIntValue("memory.heap.threshold");
            info.put(key, muinfo);

            // Unlike the heap entry, the non-heap entry stores no memthreshold, so it stays 0.
            key2 = MemoryType.NON_HEAP.name();
            key = key1 + "_" + key2;
            muinfo = new MemoryUsageInfo();
            muinfo.name = key;
            muinfo.poolname = key2;
            muinfo.type = MemoryType.NON_HEAP;
            muinfo.usage = mmb.getNonHeapMemoryUsage();
            info.put(key, muinfo);
        }

        MemoryPoolUsageInfo pinfo;

        it = pools.keySet().iterator();
        while (it.hasNext()) {
            key1 = it.next();
            MemoryPoolMXBean mpmb = pools.get(key1);

            // Pool keys use the pool's own name, e.g. canonical name plus "_PS Old Gen", and the
            // type reported by the pool decides which group it joins.
            key2 = mpmb.getName();
            key = key1 + "_" + key2;

            pinfo = new MemoryPoolUsageInfo();
            pinfo.name = key;
            pinfo.poolname = key2;
            pinfo.type = mpmb.getType();
            pinfo.usage = mpmb.getUsage();
            pinfo.peakusage = mpmb.getPeakUsage();

            info.put(key, pinfo);

            // Checked only while the flag is still true; once it is cleared no later sample can
            // set it again.
            if (jvmtype) {
                if (pinfo.poolname.equals("Nursery") ||
                    pinfo.poolname.equals("Old Space") ||
                    pinfo.poolname.equals("Class Memory")) {
                    jvmtype = false;
                }
            }
        }

        dump();
    }

    /**
     * 取得したメモリ情報をログ格納する<br>
     */
    private void dump() {
        // Writes every stored entry to the memory statistics log, including entries from earlier
        // calls.
        Iterator<Map.Entry<String, MemoryUsageInfo>> it = info.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MemoryUsageInfo> m = it.next();
            arg[1] = m.getValue();
            JVMSaverLogger.writeJVMSaverStat(
                JVMSaverLogger.memory_logger,
                "memorylog_format", arg);
        }
    }

    /**
     * 取得したメモリ情報を解析する<br>
     * 各エリアのメモリ使用率が閾値を超えているか否かの解析を行う
     */
    @Override
    public HashMap<String, AnalyzeResult> analyze(
        int error_count, int mornitor_status) {

        assert (info != null);

        // Both results start as normal, so a group with no entries, or with no breach, stays
        // normal with an empty reason.
        AnalyzeResult heapresult = new AnalyzeResult();
        AnalyzeResult nonheapresult = new AnalyzeResult();

        Iterator<Map.Entry<String, MemoryUsageInfo>> it =
            info.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MemoryUsageInfo> m = it.next();
            MemoryUsageInfo mui = m.getValue();

            // MemoryType.toString gives "Heap memory" or "Non-heap memory"; the second check is
            // needed because "non-heap" also contains "heap".
            if (mui.getType().toString().toLowerCase().contains("heap") &&
                !mui.getType().toString().toLowerCase().contains("non-heap")) {
                //HEAP analyze.
                int r = analyze_threadhold(this.setting.memoryParam, 
                    mui, error_count, mornitor_status);
                // Status starts normal (1) and is ANDed with each result, so one breaching pool
                // (error, 0) makes the group error.
                // Reasons list pool names without spaces: "PS Old Gen" becomes "PSOldGen ".
                heapresult.setStatus(heapresult.getStatus() & r);
                if (Monitor.jvm_state_error == r) {
                    heapresult.setReason(
                        heapresult.getReason() +
                        mui.getPoolName().replaceAll(" ", "") + " ");
                }
            } else {
                //Other NON_HEAP
                int r = analyze_threadhold(this.setting.memoryParam, 
                    mui, error_count, mornitor_status);
                // Same rule as the heap group: one error result turns the group to error.
                nonheapresult.setStatus(nonheapresult.getStatus() & r);
                if (Monitor.jvm_state_error == r) {
                    // A pool name such as "CodeHeap 'profiled nmethods'" splits on the quotes into
                    // "CodeHeap " and "profiled nmethods", so the reason gets "profilednmethods ".
                    if (mui.getPoolName().startsWith("CodeHeap")) {
                        String[] codeheaps = mui.getPoolName().split("'", 0);
                        nonheapresult.setReason(nonheapresult.getReason() +
                            codeheaps[1].replaceAll(" ", "") + " ");
                    } else {
                        nonheapresult.setReason(nonheapresult.getReason() +
                            mui.getPoolName().replaceAll(" ", "") + " ");
                    }
                }
            }
        }

        // Both keys are always written, even when no entry of that type exists.
        status.put(HeapKey, heapresult);
        status.put(NonHeapKey, nonheapresult);

        return status;
    }

    /**
     * メモリ使用状況を解析する<br>
     * 閾値を超えた場合は0、それ以外は1を返す
     */
    private int analyze_threadhold(Object[][] ths, MemoryUsageInfo mui,
        int error_count, int mornitor_status) {

        int threshold = -1;

        // Each row of ths holds a pool name in [0] and an Integer threshold in [1]; the first row
        // matching the pool name, ignoring case, decides the result.
        for (int i = 0; i < ths.length; i++) {
            if (mui.poolname.compareToIgnoreCase(
                    ths[i][0].toString()) != 0) {
                continue;
            }

            threshold = (Integer) ths[i][1];
            // A threshold of 0 turns off checking for this pool.
            if (threshold == 0) {
                return Monitor.jvm_state_normal;
            }

            // The suffix shows the next error count, e.g. ", error_count = 3/5", and is left empty
            // once the monitor is already in error.
            if (mornitor_status != Monitor.jvm_state_error) {
                arg[5] = ", error_count = " +
                    String.valueOf(error_count + 1) + "/" +
                    String.valueOf(
                      conf.getIntValue("change.count"));
            } else {
                arg[5] = "";
            }

            // jvmtype is read on every call, so the unit of the threshold follows the current
            // setting.
            String type = this.setting.getStringValue("jvmtype");
            if ("Oracle Java(usage monitoring)".equalsIgnoreCase(type)) {
                //閾値はMB単位の使用量
                long used = mui.usage.getUsed();
                // The threshold is widened to long before multiplying by FileSizeFilter.MBYTES, so
                // the product is computed in 64 bits.
                long thresholdBytes = (long) threshold * FileSizeFilter.MBYTES;

                if (used >= thresholdBytes) {
                    arg[1] = mui.poolname;
                    arg[2] = mui.usage.getUsed();

                    JVMSaverLogger.writeJVMSaverLog("mmmonitor_err_006", arg);

                    return Monitor.jvm_state_error;
                } else {
                    
                    return Monitor.jvm_state_normal;
                }
            } else {
                //閾値は最大サイズに対する使用率(%)
                // A pool with no maximum (-1 when undefined, or 0) has no percentage and counts as
                // normal.
                if (mui.usage.getMax() <= 0) {
                    return Monitor.jvm_state_normal;
                }
                // Integer division rounds down, e.g. 750 used of 1000 max gives 75 and breaches
                // 70, while 699 of 1000 gives 69.
                long usedPercent = (mui.usage.getUsed() * 100) / mui.usage.getMax();
                if (usedPercent >= threshold) {
                    
                    arg[1] = mui.poolname;
                    arg[2] = mui.usage.getUsed();
                    arg[3] = mui.usage.getMax();
                    arg[4] = usedPercent;

                    JVMSaverLogger.writeJVMSaverLog("mmmonitor_err_005", arg);
                    
                    return Monitor.jvm_state_error;
                } else {
                    
                    return Monitor.jvm_state_normal;
                }
            }
        }

        // Reached when no row names this pool; the entry is treated as normal.
        if (bln) {
            bln = false;
            arg[1] = mui.name;
            JVMSaverLogger.writeJVMSaverLog("mmmonitor_err_004", arg);
        }

        return Monitor.jvm_state_normal;
    }

    /**
     * Memory情報を表すクラス
     */
    public class MemoryUsageInfo {

        /**
         * name is the full key used in info; poolname is the bare name matched against memoryParam
         * rows and used in reasons.
         */
        protected String name;
        protected String poolname;
        protected MemoryType type;
        protected MemoryUsage usage;
        protected int memthreshold = 0;

        public String getName() {
            return this.name;
        }

        public String getPoolName() {
            return this.poolname;
            
        }

        public MemoryType getType() {
            return this.type;
        }

        public MemoryUsage getUsage() {
            return this.usage;
        }

        public MemoryUsage getPeakUsage() {
            return this.usage;
        }

        public int getMemoryThreshold() {
            return this.memthreshold;
        }
    }

    /**
     * MemoryPool情報を表すクラス
     */
    public class MemoryPoolUsageInfo extends MemoryUsageInfo {

        /**
         * Set from the pool's peak usage only for pool entries; the aggregate entries carry no
         * peak.
         */
        private MemoryUsage peakusage;

        public MemoryPoolUsageInfo() {
            super();
        }

        @Override
        public MemoryUsage getPeakUsage() {
            return this.peakusage;
        }
    }
}
