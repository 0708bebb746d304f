/*
 * Samples the garbage collectors of one monitored JVM through remote MBean proxies and flags the
 * JVM as in error when old-generation collections grow too slow or too frequent between two
 * samples. The constructor queries the GarbageCollector MBeans once and proxies them. Each get()
 * snapshots count and time into a static table keyed by the JVM setting, first moving the prior
 * snapshot into gclast. analyze() must follow get(); it compares the two snapshots and returns one
 * AnalyzeResult under GarbageCollectionKey. When counters fall, it waits on the setting's
 * notifyObj for another thread to publish the monitored process's start time.
 */
package com.zenlabex.jp.ha.jvmsaver.monitor;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverConf;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;
import com.zenlabex.jp.ha.jvmsaver.thread.MonitorThreadGroup;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * GCMonitor
 * <br>GC情報の管理を行うクラス<br>
 */
public class GCMonitor implements IResourceMonitor {

    /**
     * Collector proxies keyed by canonical MBean object name, filled once in the constructor and
     * read on every get().
     */
    private HashMap<String, GarbageCollectorMXBean> gcmbeans;
    /**
     * Previous sample per collector key, copied from gcinfo in getVerboseGc just before the new
     * sample overwrites it; analyze() treats it as the baseline.
     */
    private HashMap<String, GCInfo> gclast;
    /**
     * Latest samples per monitored JVM; being static, the entry for a setting outlives this
     * instance, so a monitor rebuilt for the same setting still sees the last counters.
     */
    private static Hashtable<JVMSaverSetting, HashMap<String, GCInfo>> gcinfo =
                           new Hashtable<JVMSaverSetting, HashMap<String, GCInfo>>();
    /**
     * True when this instance found an existing gcinfo entry; selects the alternate log messages
     * 007/008 until setFlagAndTime() clears it.
     */
    private boolean reconnected = false;
    private HashMap<String, AnalyzeResult> status = new HashMap<String, AnalyzeResult>();
    /**
     * Per-analyze cache of the restart check: 0 not yet asked, 1 same process, -1 restarted; reset
     * at the start of each analyze() so the blocking wait runs at most once per call.
     */
    private int monitorResouceRestartedFlag = 0;

    //このインスタンスが監視する対象のJVM
    private JVMSaverSetting setting;

    /**
     * Shared log arguments: index 0 always holds the JVM name, the other slots are overwritten for
     * each message.
     */
    private Object[] arg = new Object[7];
    private JVMSaverConf conf;

    public static final String GarbageCollectionKey = "GarbageCollection";

    /**
     * コンストラクタ<br>
     */
    @SuppressWarnings("unchecked")
    public GCMonitor(IJVMSaverConnect mc, JVMSaverSetting setting, JVMSaverConf conf)
        throws MonitorException {

        assert(mc != null);
        assert(setting != null);
        assert(conf != null);

        //MBeanServerConnection取得
        MBeanServerConnection server = mc.getMBeanServerConnection();

        //監視対象JVMの設定情報
        this.setting = setting;
        this.conf = conf;

        //ログ出力用パラメータ設定
        arg[0] = setting.getStringValue("jvm.name");

        // A missing entry means this setting is monitored for the first time; an existing one
        // means a reconnect, whose old counters are kept as the baseline unless reconnect.compare
        // is 0.
        if (gcinfo.get(this.setting) == null) {
            gcinfo.put(this.setting, new HashMap<String, GCInfo>());
        } else {
            reconnected = true;
            // With reconnect.compare at 0, the old counters are dropped, so the first analyze()
            // after the reconnect finds no baseline and skips every collector.
            if (JVMSaverMain.conf.getIntValue("reconnect.compare") == 0) {
                gcinfo.get(this.setting).clear();
            }
        }

        //Use MBeanServer get GarbageCollection information.
        ObjectName gcName = null;
        try {
            gcName = new ObjectName("java.lang:type=GarbageCollector,*");
        } catch (Throwable e) {
            JVMSaverLogger.writeJVMSaverLog("gcmonitor_err_001", arg, e);
            throw new MonitorException(e);
        }

        Set<ObjectName> mbeans;
        try {
            // If the query returns null, gcmbeans stays null and the next get() would fail on it.
            mbeans = server.queryNames(gcName, null);
            if (mbeans != null) {
                gcmbeans = new HashMap<String, GarbageCollectorMXBean>();

                Iterator<ObjectName> it = mbeans.iterator();
                while (it.hasNext()) {
                    ObjectName objName = it.next();
                    GarbageCollectorMXBean gc =
                        ManagementFactory.newPlatformMXBeanProxy(
                                            server,
                                            objName.getCanonicalName(),
                                            GarbageCollectorMXBean.class);
                    // The canonical name is the map key and also the first half of every sample
                    // key built in getVerboseGc.
                    gcmbeans.put(objName.getCanonicalName(), gc);
                }
            }

            // Created empty; it fills from the second get() onward, so analyze() after only one
            // get() finds no baseline.
            gclast = new HashMap<String, GCInfo>();
        } catch (Throwable e) {
            JVMSaverLogger.writeJVMSaverLog("gcmonitor_err_002", arg, e);
            throw new MonitorException(e);
        }
    }

    /**
     * 監視項目の値を取得する<br>
     */
    @Override
    public void get() throws MonitorException {
        try {
            getVerboseGc();
        } catch (Throwable e) {
            //監視スレッド停止チェック
            MonitorThreadGroup.checkMonitorStopped(e);

            JVMSaverLogger.writeJVMSaverLog("gcmonitor_err_003", arg);
            throw new MonitorException(e);
        }
    }

    /**
     * GC情報を取得する<br>
     */
    private void getVerboseGc() {
        assert(gcmbeans != null);
        assert(gclast != null);

        String key1;
        String key2;
        String key;

        // Each pass moves the stored sample to gclast before replacing it, so after the loop
        // gclast holds the previous counters and gcinfo the current ones.
        Iterator<String> it = gcmbeans.keySet().iterator();
        while(it.hasNext()) {
            key1 = it.next();
            GarbageCollectorMXBean gc = gcmbeans.get(key1);

            key2 = gc.getName();
            // Sample key, e.g. a canonical name plus "_" plus the collector name "PS MarkSweep".
            key = key1 + "_" + key2;

            GCInfo last = gcinfo.get(this.setting).get(key);
            if (last != null) {
                gclast.put(key, last);
            }

            GCInfo info = new GCInfo();
            info.name = key2;
            info.count = gc.getCollectionCount();
            info.time = gc.getCollectionTime();

            // Count and time are cumulative totals since the monitored JVM started.
            gcinfo.get(this.setting).put(key, info);
        }

        // Writes every stored sample for this setting to the GC statistics log, one line per
        // collector.
        dump();
    }

    /**
     * 取得したGC情報をログ格納する<br>
     */
    private void dump() {
        Iterator<Map.Entry<String, GCInfo>> it = gcinfo.get(this.setting).entrySet().iterator();
        while ( it.hasNext() ) {
            Map.Entry<String, GCInfo> m = it.next();
            arg[1] = m.getValue();
            JVMSaverLogger.writeJVMSaverStat(
                JVMSaverLogger.gc_logger,
                "gclog_format", arg);
        }
    }

    /**
     * 取得したGC情報を解析する<br>
     * ガーベージコレクション情報が閾値を超えているか否かの解析を行う
     */
    @Override
    public HashMap<String, AnalyzeResult> analyze(
        int error_count, int monitor_status) {

        assert(gclast != null);

        //全ガーベージコレクションの解析結果を保持するクラス
        AnalyzeResult result = new AnalyzeResult();
        // The same AnalyzeResult is returned on every path, so a normal early return still yields
        // a complete map.
        status.put(GarbageCollectionKey, result);

        //監視している資源が再起動されたか否かの標識
        this.monitorResouceRestartedFlag = 0;

        //ガーベージコレクション情報が閾値を超えているか否かの解析
        Iterator<Map.Entry<String, GCInfo>> it =
                            gcinfo.get(this.setting).entrySet().iterator();
        // Every qualifying collector is checked against both thresholds, and any breach by one of
        // them makes the whole result error.
        while (it.hasNext()) {
            Map.Entry<String, GCInfo> e = it.next();

            //Old領域のGCのみ対象とする
            String key = e.getKey();
            // Only keys containing one of these four substrings are analyzed; every other
            // collector is skipped.
            if (key.indexOf("MarkSweep") == -1 &&
                key.indexOf("Old Generation") == -1 &&
                key.indexOf("Old Collector") == -1 &&
                key.indexOf("Static Collector") == -1
                    ) {
                continue;
            }

            GCInfo lastInfo = gclast.get(key);
            GCInfo currentInfo = e.getValue();

            long t1 = 0;
            long t2 = 0;
            long c1 = 0;
            long c2 = 0;

            // No baseline yet (first sample, or cleared on reconnect), so this collector cannot
            // yield a difference this time.
            if (lastInfo == null) {// 前回値はない
                continue;
            } else {
                t1 = lastInfo.getTime();
                c1 = lastInfo.getCount();
            }

            t2 = currentInfo.getTime();
            c2 = currentInfo.getCount();
            // The MXBean reports -1 when a count or time is undefined; analysis then stops for all
            // collectors and reports normal.
            if (c1 == -1 || c2 == -1 || t1 == -1 || t2 == -1) {
                arg[1] = c1;
                arg[2] = t1;
                arg[3] = c2;
                arg[4] = t2;
                JVMSaverLogger.writeJVMSaverLog("gcmonitor_err_004", arg);

                setFlagAndTime();
                result.setStatus(Monitor.jvm_state_normal);
                result.setReason("");
                status.put(GarbageCollectionKey, result);

                return status;
            }

            // Elapsed collection time in milliseconds between the two samples.
            long t = t2 - t1;
            if(t < 0) {
                //値が減少した場合は監視資源が再起動された可能性がある
                if (this.monitorResouceRestartedFlag == 0) {
                    // A falling counter triggers the blocking start-time check at most once per
                    // analyze().
                    this.monitorResouceRestartedFlag = isMonitorResouceRestart();
                }
                // If the process start time changed, the baseline belongs to an earlier run, so
                // analysis stops as normal and the next sample starts fresh.
                if (this.monitorResouceRestartedFlag == -1) {
                    setFlagAndTime();
                    result.setStatus(Monitor.jvm_state_normal);
                    result.setReason("");
                    status.put(GarbageCollectionKey, result);
                    //do it next time
                    return status;
                }

                // If there was no restart, the negative difference is shifted up by
                // Long.MAX_VALUE, e.g. t1 = 100, t2 = 40 gives t = Long.MAX_VALUE - 60.
                t = t + Long.MAX_VALUE;
            }

            long c = c2 - c1;
            if(c < 0) {
                //same to time.
                if (this.monitorResouceRestartedFlag == 0) {
                    this.monitorResouceRestartedFlag = isMonitorResouceRestart();
                }
                if (this.monitorResouceRestartedFlag == -1) {
                    setFlagAndTime();
                    result.setStatus(Monitor.jvm_state_normal);
                    result.setReason("");
                    status.put(GarbageCollectionKey, result);
                    return status;
                }
                c = c + Long.MAX_VALUE;
            }

            // The suffix shows the next error count against change.count, e.g. error_count 2 with
            // change.count 5 gives ", error_count = 3/5"; it is left empty when the monitor is
            // already in error.
            if (monitor_status != Monitor.jvm_state_error) {
                arg[6] = ", error_count = " +
                    String.valueOf(error_count + 1) + "/" +
                    String.valueOf(
                      conf.getIntValue("change.count"));
            } else {
                arg[6] = "";
            }

            // A threshold of 0 disables the check, and c > 0 prevents division by zero when no
            // collection ran.
            if (this.setting.getLongValue("gc.time.threshold") != 0 &&
                c > 0) {
                // Average milliseconds per collection in the interval, e.g. t = 900 and c = 3 give
                // 300, which breaches a threshold of 250.
                long ta = t / c;
                if (ta >=
                    this.setting.getLongValue("gc.time.threshold")) {

                    arg[1] = c1;
                    arg[2] = t1;
                    arg[3] = c2;
                    arg[4] = t2;
                    arg[5] = ta;

                    if (reconnected == false) {
                        JVMSaverLogger.writeJVMSaverLog(
                            "gcmonitor_err_005", arg);
                    } else {
                        JVMSaverLogger.writeJVMSaverLog(
                            "gcmonitor_err_007", arg);
                    }

                    // Any breach sets status error, and reasons accumulate across collectors, e.g.
                    // "Time Count ".
                    result.setStatus(Monitor.jvm_state_error);
                    result.setReason(result.getReason() + "Time ");
                }
            }

            // Number of collections in the interval, compared inclusively, e.g. c = 10 breaches a
            // threshold of 10.
            if (this.setting.getLongValue("gc.cont.threshold") != 0 &&
                c >= this.setting.getLongValue("gc.cont.threshold")) {

                arg[1] = c1;
                arg[2] = c2;
                arg[3] = c;

                if (reconnected == false) {
                    JVMSaverLogger.writeJVMSaverLog("gcmonitor_err_006", arg);
                } else {
                    JVMSaverLogger.writeJVMSaverLog("gcmonitor_err_008", arg);
                }

                result.setStatus(Monitor.jvm_state_error);
                result.setReason(result.getReason() + "Count ");
            }
        }

        //次回比較用に起動時刻を保存
        setFlagAndTime();

        status.put(GarbageCollectionKey, result);
        return status;
    }

    /**
     * 再接続フラグをリセットし、監視資源の起動時刻を保存する<br>
     */
    private void setFlagAndTime() {
        // Clearing this makes only the first analysis after a reconnect use the reconnect
        // messages.
        reconnected = false;
        // Stores the current start time as the reference that isMonitorResouceRestart compares
        // against.
        this.setting.lastRuntimeResouceStartTime =
            this.setting.runtimeResouceStartTime;

    }

    /**
     * 監視資源が再起動されたか否かを判定する<br>
     * 再起動された場合は-1、それ以外は1を返す
     */
    private int isMonitorResouceRestart() {
        // Returns 1 when the freshly published start time equals the stored one, and -1 when it
        // differs.
        int result = 1;

        // Clears the start time, then blocks until another thread stores a non-zero one and
        // notifies. An interrupt ends the wait when the monitor is being stopped.
        synchronized (this.setting.notifyObj) {
            this.setting.runtimeResouceStartTime = 0;
            while (this.setting.runtimeResouceStartTime == 0) {
                try {
                    this.setting.notifyObj.wait();
                } catch (InterruptedException e) {
                    MonitorThreadGroup.checkMonitorStopped(e);
                }
            }
        }

        // The comparison takes place after the monitor is released, using the value that was
        // published and notified.
        if (this.setting.runtimeResouceStartTime !=
            this.setting.lastRuntimeResouceStartTime) {

            result = -1;
        }

        return result;
    }

    /**
     * GC情報を表すクラス<br>
     */
    public class GCInfo {

        /**
         * name is the collector name; count and time are the MXBean's cumulative collection count
         * and collection time in milliseconds.
         */
        private String name;
        private long count;
        private long time;

        public GCInfo() {
        }

        public long getCount() {
            return this.count;
        }

        public String getName() {
            return this.name;
        }

        public long getTime() {
            return this.time;
        }
    }
}
