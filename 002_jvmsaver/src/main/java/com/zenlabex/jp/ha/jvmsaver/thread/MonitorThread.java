/*
 * Supervises one monitored JVM in rounds: connect, build a measure thread per enabled measurement
 * plus a runtime thread, start them and wait until all end, then disconnect; rounds repeat until
 * the shared finish sync counts zero. After connect.retry failed connections a down action is
 * queued. Ended threads are kept so the next round's threads inherit their states by name. Measure
 * threads read the combined state through getAllStatus. setting must be assigned before start,
 * since run reads it first.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.action.ActionQueue;
import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.connect.JVMSaverConnectFactory;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMeasureException;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMonitorException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.monitor.Monitor;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverConf;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.util.LinkedList;

public class MonitorThread extends Thread implements StatusListener {

	protected ISync psync = null;

	private ISync finish = null;

	protected JVMSaverSetting setting = null;

	private int connect_count = 0;

	boolean no_monitor_resouce_alert_flag = false;

	private JVMSaverConf conf = null;

	private ActionQueue queue = null;

	private IJVMSaverConnect server = null;

	private Object[] arg = new Object[3];

	LinkedList<MeasureThread> runningMeasureThreads = new LinkedList<MeasureThread>();

	LinkedList<MeasureThread> deadMeasureThreads = new LinkedList<MeasureThread>();

	/**
	 * True when the current connect call queued a down action; measure then forces the normal
	 * measure thread back to unknown.
	 */
	boolean disconnect_event = false;

	public MonitorThread(ThreadGroup tg, String name, ISync psync) {
		super(tg, name);
		this.psync = psync;
		conf = JVMSaverMain.conf;
		queue = JVMSaverMain.actionqueue;
		finish = JVMSaverMain.finish;
		this.psync.addSync();
	}

	@Override
	public final void run() {
		this.arg[0] = setting.getStringValue("jvm.name");
		this.arg[1] = getName();
		JVMSaverLogger.writeJVMSaverLog("monitor_thread_001", arg);
		long connect_wait = conf.getIntValue("connect.wait") * 1000;
		try {
			// connect gets a copy of this flag, so every call to connect starts with it false and
			// may log and queue a down action again.
			boolean event = false;
			do {
				connect(connect_wait, event);
				measure();
				try {
					// A StopMeasureException ends only this round and clears the group's flag so
					// the next round can run; a StopMonitorException leaves the loop for the outer
					// catch.
					MonitorThreadGroup.checkMonitorStopped(null);
				} catch (StopMeasureException e) {
					Thread t = Thread.currentThread();
					ThreadGroup tg = t.getThreadGroup();
					if (tg instanceof MonitorThreadGroup) {
						((MonitorThreadGroup) tg).setStopNone();
					}
				}
				disconnect();
			} while (0 != finish.waitSync(1000L));
			JVMSaverLogger.writeJVMSaverLog("monitor_thread_002", arg);
		} catch (StopMonitorException e) {
			disconnect();
			JVMSaverLogger.writeJVMSaverLog("monitor_thread_008", arg);
		} finally {
			psync.delSync();
		}
	}

	public final void disconnect() {
		if (null != server) {
			if (server.IsConnected()) {
				server.disconnect();
			}
		}
		server = null;
	}

	/**
	 * Loops until the connection and thread list are built, or until finish counts zero during a
	 * retry wait, in which case it returns with server null.
	 */
	private void connect(long connect_wait, boolean event) {
		disconnect_event = false;
		while (true) {
			try {
				server = JVMSaverConnectFactory.getJVMSaverConnect(setting);
				runningMeasureThreads.clear();
				String type = setting.getStringValue("jvm.servertype");
				String name = setting.getStringValue("jvm.name");
				if (setting.blnGCMeasure) {
					MeasureThread mt = new GCMeasureThread(name, psync, server, setting);
					mt.setListener(this);
					runningMeasureThreads.add(mt);
				}
				if (setting.blnThreadMeasure || setting.blnMemoryMeasure) {
					MeasureThread mt = new NormalMeasureThread(name, psync, server, setting);
					mt.setListener(this);
					runningMeasureThreads.add(mt);
				}
				if ("Weblogic".equalsIgnoreCase(type) && setting.blnQueueMeasure) {
					MeasureThread mt = new QueueMeasureThread(name, psync, server, setting);
					mt.setListener(this);
					runningMeasureThreads.add(mt);
				}
				if (0 == runningMeasureThreads.size()) {
					JVMSaverLogger.writeJVMSaverLog("monitor_thread_013", arg);
				}
				// Always added, so a successful connect never leaves the list empty; with runtime
				// measurement off this thread only does a handshake check.
				MeasureThread mt = new RuntimeMeasureThread(name, psync, server, setting);
				mt.setListener(this);
				runningMeasureThreads.add(mt);
				connect_count = 0;
				break;
			} catch (Throwable e) {
				disconnect();
				arg[2] = " retry = " + String.valueOf(connect_count + 1) + "/" + String.valueOf(conf.getIntValue("connect.retry")) + ".";
				if (event == false) {
					if (connect_count == 0) {
						JVMSaverLogger.writeJVMSaverLog("monitor_thread_err_001", arg, e);
					} else {
						JVMSaverLogger.writeJVMSaverLog("monitor_thread_err_001", arg);
					}
				}
				connect_count++;
				// E.g. with connect.retry 3, failure 3 queues the down action and resets the
				// count; event then stays true, so later failures in this call neither log nor
				// queue.
				if (connect_count >= conf.getIntValue("connect.retry")) {
					// down event
					if (event == false) {
						JVMSaverLogger.writeJVMSaverLog("monitor_thread_003", arg);
						MeasureThread.MeasureInfo actionInfo = new MeasureThread.MeasureInfo(setting.getStringValue("jvm.action.down.runcommand"), "", 0, Monitor.jvm_state_unknown);
						setting.do_action = 1;
						ActionQueue.ActionQueueData ad = queue.getActionQueueData(actionInfo, setting, null, conf.getStringValue("path.log"), null, null, arg);
						queue.add(ad);
						event = true;
						disconnect_event = true;
					}
					connect_count = 0;
				}
				// A return of 0 means the finish count hit zero, so retrying stops.
				if (0 == finish.waitSync(connect_wait)) {
					break;
				}
			}
		}
	}

	/**
	 * Starts every thread of the round, polls once a second until none is alive, then moves them
	 * all to deadMeasureThreads and empties the running list.
	 */
	private void measure() {
		if (runningMeasureThreads.size() == 0) {
			return;
		}
		for (MeasureThread mt1 : runningMeasureThreads) {
			for (MeasureThread mt2 : deadMeasureThreads) {
				if (mt1.getName().equalsIgnoreCase(mt2.getName())) {
					mt1.setMeasureState(mt2.getMeasureState());
					break;
				}
			}
			// After a down event, the normal measure thread starts in the unknown state.
			if (disconnect_event && mt1.getName().contains("NormalMeasureThread_")) {
				mt1.setMeasureState(Monitor.jvm_state_unknown);
			}
			mt1.start();
		}
		while (true) {
			int active = runningMeasureThreads.size();
			for (MeasureThread mt : runningMeasureThreads) {
				if (mt.isAlive() == false) {
					active--;
				}
			}
			if (active == 0) {
				deadMeasureThreads.clear();
				deadMeasureThreads.addAll(runningMeasureThreads);
				runningMeasureThreads.clear();
				break;
			}
			try {
				// Sleeps up to 1 s; exceptions are ignored so polling goes on.
				finish.waitSync(1000L);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Error wins at once, unknown outranks init and normal, init only replaces normal; e.g. states
	 * init, unknown, normal give unknown, and an empty list gives normal.
	 */
	@Override
	public synchronized int getAllStatus() {
		if (runningMeasureThreads.size() == 0) {
			return Monitor.jvm_state_normal;
		}
		int status = Monitor.jvm_state_normal;
		for (MeasureThread mt : runningMeasureThreads) {
			if (mt.getMeasureState() == Monitor.jvm_state_error) {
				return Monitor.jvm_state_error;
			} else if (mt.getMeasureState() == Monitor.jvm_state_unknown) {
				status = Monitor.jvm_state_unknown;
			} else if (mt.getMeasureState() == Monitor.jvm_state_init) {
				if (status == Monitor.jvm_state_normal)
					status = Monitor.jvm_state_init;
			}
		}
		return status;
	}
}
