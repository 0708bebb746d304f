/*
 * Gathers work-manager and thread-pool samples pushed in by the queue monitor through
 * addWorkManager and addThreadPool; each average pass compares the averages with configured
 * thresholds, logs every breach and returns average error or average normal. Both stores are
 * emptied after each pass, so a pass covers only samples added since the previous one. Each store
 * is guarded by its own lock, shared by producers and the averaging pass.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.monitor.Monitor;
import com.zenlabex.jp.ha.jvmsaver.monitor.QueueMonitor;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;

public class QueueAverageMeasureThread extends AverageMeasureThread {

	/**
	 * One sample set per key, each averaged and checked on its own; equal samples collapse within
	 * a set.
	 */
	private HashMap<String, HashSet<QueueMonitor.WorkManagerInfo>> wminfos = new HashMap<String, HashSet<QueueMonitor.WorkManagerInfo>>();

	private HashSet<QueueMonitor.ThreadPoolInfo> tpinfos = new HashSet<QueueMonitor.ThreadPoolInfo>();

	/**
	 * Thresholds are read once at construction; 0 or less turns that check off.
	 */
	private int wmPendingAverage;

	private int tpThroughputAverage;

	private int tpPendingAverage;

	private Object[] arg = new Object[6];

	public QueueAverageMeasureThread(String name, ISync psync, JVMSaverSetting setting) {
		super("QueueAverageMeasureThread_" + name, psync, setting);
		arg[0] = setting.getStringValue("jvm.name");
		wmPendingAverage = setting.getIntValue("wl.wm.pending.requests.avg.threshold");
		tpPendingAverage = setting.getIntValue("wl.tp.pending.requests.avg.threshold");
		tpThroughputAverage = setting.getIntValue("wl.tp.throughput.avg.threshold");

	}

	@Override
	protected int average() {
		arg[1] = this.getName();
		JVMSaverLogger.writeJVMSaverLog("monitor_006", arg);
		// The result is average normal when no average reaches its threshold and average error when
		// any does.
		int r = Monitor.jvm_state_average_normal;
		synchronized (wminfos) {
			for (String key : wminfos.keySet()) {
				HashSet<QueueMonitor.WorkManagerInfo> set = wminfos.get(key);
				if (set.isEmpty()) {
					continue;
				}
				int pendingAverage = 0;
				for (QueueMonitor.WorkManagerInfo info : set) {
					pendingAverage += info.getPendingRequests();
				}
				// Integer division truncates: samples 3, 4 and 4 give 11 / 3 = 3, which already
				// breaches a threshold of 3 because the test is >=.
				pendingAverage = pendingAverage / set.size();
				if (wmPendingAverage > 0 && pendingAverage >= wmPendingAverage) {
					// Names come from any one element, as the set has no order.
					arg[1] = set.iterator().next().getApplicationName();
					arg[2] = set.iterator().next().getName();
					arg[3] = pendingAverage;
					JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_019", arg);
					r = Monitor.jvm_state_average_error;
				}
			}
			wminfos.clear();
		}
		synchronized (tpinfos) {
			int pendingAverage = 0;
			double throughputAverage = 0;
			// An empty pool store skips all checks.
			if (!tpinfos.isEmpty()) {
				for (QueueMonitor.ThreadPoolInfo tpInfo : tpinfos) {
					pendingAverage += tpInfo.getPendingUserRequestCount();
					throughputAverage += tpInfo.getThroughput();
				}
				pendingAverage = pendingAverage / tpinfos.size();
				// Throughput is averaged as a double, pending counts as an int.
				throughputAverage = throughputAverage / tpinfos.size();
				if (tpPendingAverage > 0 && pendingAverage >= tpPendingAverage) {
					arg[1] = pendingAverage;
					JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_015", arg);
					r = Monitor.jvm_state_average_error;
				}
				if (tpThroughputAverage > 0 && throughputAverage >= tpThroughputAverage) {
					// At most two decimals, so 7.0 prints as 7.
					arg[1] = new DecimalFormat("#.##").format(throughputAverage);
					JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_017", arg);
					r = Monitor.jvm_state_average_error;
				}
			}
			tpinfos.clear();
		}
		arg[1] = this.getName();
		arg[2] = r;
		JVMSaverLogger.writeJVMSaverLog("monitor_007", arg);
		return r;
	}

	@Override
	protected int getArerageInterval() {
		// Seconds to milliseconds.
		return JVMSaverMain.conf.getIntValue("wl.queue.average.interval") * 1000;
	}

	/**
	 * Creates the set for a new key on first use.
	 */
	public void addWorkManager(String key, QueueMonitor.WorkManagerInfo wminfo) {
		synchronized (wminfos) {
			HashSet<QueueMonitor.WorkManagerInfo> set = wminfos.get(key);
			if (set == null) {
				set = new HashSet<QueueMonitor.WorkManagerInfo>();
				wminfos.put(key, set);
			}
			set.add(wminfo);
		}
	}

	public void addThreadPool(QueueMonitor.ThreadPoolInfo tpinfo) {
		synchronized (tpinfos) {
			tpinfos.add(tpinfo);
		}
	}

	@Override
	protected final HashMap<String, MeasureThread.MeasureInfo> getMeasureInfo() {
		HashMap<String, MeasureThread.MeasureInfo> queueMeasureInfo = new HashMap<String, MeasureThread.MeasureInfo>();
		MeasureThread.MeasureInfo info = new MeasureThread.MeasureInfo(setting.getStringValue("wl.action.down.runcommand"));
		queueMeasureInfo.put("WorkManagerQueue", info);
		return queueMeasureInfo;
	}

}
