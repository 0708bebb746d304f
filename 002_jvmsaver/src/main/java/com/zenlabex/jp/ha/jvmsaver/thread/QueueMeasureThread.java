/*
 * Measure thread for the WebLogic work-manager queue, built by MonitorThread only for server type
 * Weblogic with queue measurement on. getResource creates a companion QueueAverageMeasureThread
 * and hands it to the QueueMonitor that feeds it samples; run starts that companion and then runs
 * the inherited measuring loop.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;
import com.zenlabex.jp.ha.jvmsaver.monitor.QueueMonitor;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.util.ArrayList;
import java.util.HashMap;

public class QueueMeasureThread extends MeasureThread {

	/**
	 * Set by getResource, which must have run before run, or start fails on null.
	 */
	private QueueAverageMeasureThread queueAverageThread;

	public QueueMeasureThread(String name, ISync psync, IJVMSaverConnect server, JVMSaverSetting setting) throws MonitorException {
		super("QueueMeasureThread_" + name, psync, server, setting);
	}

	@Override
	public void run() {
		queueAverageThread.start();
		super.run();
	}

	@Override
	protected final int getChangeCount() {
		return conf.getIntValue("wl.queue.change.count");
	}

	@Override
	protected final int getMeasureInterval() {
		// Seconds to milliseconds.
		return conf.getIntValue("wl.queue.measure.interval") * 1000;
	}

	@Override
	protected final Object[][] getResource() throws MonitorException {
		String name = setting.getStringValue("jvm.name");
		// A new companion is made on each call, replacing the previous one.
		queueAverageThread = new QueueAverageMeasureThread(name, psync, setting);
		return new Object[][] { { new QueueMonitor(server, setting, queueAverageThread, conf), "WorkManagerQueue" } };
	}

	@Override
	protected final HashMap<String, MeasureInfo> getMeasureInfo() {
		HashMap<String, MeasureInfo> queueMeasureInfo = new HashMap<String, MeasureInfo>();
		MeasureInfo info = new MeasureInfo(setting.getStringValue("wl.action.down.runcommand"));
		queueMeasureInfo.put("WorkManagerQueue", info);
		return queueMeasureInfo;
	}

	@Override
	public final ArrayList<String> getMonitorField() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("WorkManagerQueue");
		return list;
	}
}
