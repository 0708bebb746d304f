/*
 * A single daemon thread sleeps one polling interval, then walks every registered cluster. A
 * cluster without realtime support gets its property fetched when its recorded poll time is
 * missing or at least an interval old. A realtime cluster gets its polling status asked, and is
 * marked status unknown in DataCenter when reported down. Failures are logged per cluster and the
 * walk continues with the next one.
 */
package clusterlist.business;

import clusterlist.data.ClusterObject;
import clusterlist.data.DataCenter;
import clusterlist.data.udp.UpdateTask;
import clusterlist.log.ClsWebmanagerLog;
import clusterlist.net.http.HttpException;
import clusterlist.net.http.HttpInterruptException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Keeps the registered clusters current: every polling interval, a cluster without realtime
 * support whose last poll is older than the interval has its property fetched, and a realtime
 * cluster its polling status.
 */
public class PollingManager {
    private static PollingManager instance = null;

    /**
     * Keyed by cluster name. The map is concurrent, so writes through updatePollingTime and reads
     * on the polling thread need no extra lock.
     */
    private final Map<String, Long> pollingTimes = new ConcurrentHashMap<String, Long>();
    private Thread thread;

    public static synchronized PollingManager getInstance() {
        if (instance == null) {
            instance = new PollingManager();
        }
        return instance;
    }

    public void updatePollingTime(String clusterName, long time) {
        pollingTimes.put(clusterName, time);
    }

    /** Starts polling every interval of the settings. */
    public synchronized void start() {
        // A second call keeps the running thread, so no second poller starts.
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            // The interval is read once when the thread starts and turned from seconds to
            // milliseconds, e.g. 30 becomes 30000.
            long interval = DataCenter.getInstance().getConfigData().getPollingInterval() * 1000L;
            while (true) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    // Interrupting the thread during its sleep ends polling.
                    return;
                }
                // due lies one interval back: with interval 30000 at time 100000, due is 70000, so
                // a cluster last polled at 70000 is fetched and one at 80000 is skipped.
                poll(System.currentTimeMillis() - interval);
            }
        }, "PollingManager");
        // As a daemon thread, it does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /** Polls each registered cluster once; a cluster without realtime support only when last polled before due. */
    void poll(long due) {
        for (ClusterObject cluster : DataCenter.getInstance().getAllCluster()) {
            String name = cluster.getName();
            UpdateTask task = TaskCenter.getInstance().createUpdateTask(cluster);
            try {
                if (!cluster.supportRealtime()) {
                    Long last = pollingTimes.get(name);
                    if (last == null || last <= due) {
                        HttpRequestManager.getClusterProperty(task);
                    }
                } else {
                    int errorCode;
                    try {
                        errorCode = HttpRequestManager.getCLMPollingStatus(task);
                    } catch (HttpException e) {
                        // If this fallback throws too, the outer catch logs it.
                        errorCode = HttpRequestManager.getClusterPropertyWithRetry(task, HttpRequestManager.ERRCODE_DEFAULT);
                    }
                    if (errorCode == HttpRequestManager.ERRCODE_CLUSTER_DOWN) {
                        DataCenter.getInstance().setStatusUnknown(name);
                    }
                }
            } catch (HttpException | HttpInterruptException e) {
                ClsWebmanagerLog.getInstance().writeLog(Level.WARNING, "polling cluster: {0} failed: {1}", name, e.getMessage());
            }
        }
    }
}
