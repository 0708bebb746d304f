/*
 * Measure thread for thread and memory measurement, each part included only when its setting flag
 * is on. getResource pairs each monitor with a resource label, while getMeasureInfo and
 * getMonitorField name the fields and their down commands; memory gives one JavaMemoryPool monitor
 * but two fields, Heap and NonHeap.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;
import com.zenlabex.jp.ha.jvmsaver.monitor.MemoryMonitor;
import com.zenlabex.jp.ha.jvmsaver.monitor.ThreadMonitor;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NormalMeasureThread extends MeasureThread {

	public NormalMeasureThread(String name, ISync psync, IJVMSaverConnect server, JVMSaverSetting setting) throws MonitorException {
		// MonitorThread.measure recognises this thread by the prefix, so renaming it stops the
		// reset to unknown after a down event.
		super("NormalMeasureThread_" + name, psync, server, setting);
	}

	@Override
	protected final int getChangeCount() {
		return conf.getIntValue("change.count");
	}

	@Override
	protected final int getMeasureInterval() {
		// Seconds to milliseconds.
		return conf.getIntValue("measure.interval.value") * 1000;
	}

	@Override
	protected final Object[][] getResource() throws MonitorException {
		ArrayList<Object[]> array = new ArrayList<Object[]>();
		if (setting.blnThreadMeasure) {
			// Each row is a monitor followed by its resource label.
			Object[][] jvm = { { new ThreadMonitor(server, setting, conf), "Thread" } };
			array.addAll(Arrays.asList(jvm));
		}
		if (setting.blnMemoryMeasure) {
			Object[][] jvm = { { new MemoryMonitor(server, setting, conf), "JavaMemoryPool" } };
			array.addAll(Arrays.asList(jvm));
		}
		// Copies the rows into a rectangular array; with both flags off it has zero rows, a case
		// MonitorThread never builds.
		Object[][] param = new Object[array.size()][2];
		for (int i = 0; i < array.size(); i++) {
			param[i][0] = array.get(i)[0];
			param[i][1] = array.get(i)[1];
		}
		return param;
	}

	@Override
	protected final HashMap<String, MeasureInfo> getMeasureInfo() {
		// Keys match the names getMonitorField returns for the same flags.
		HashMap<String, MeasureInfo> normalMeasureInfo = new HashMap<String, MeasureInfo>();
		if (setting.blnThreadMeasure) {
			MeasureInfo threadinfo = new MeasureInfo(setting.getStringValue("thread.action.down.runcommand"));
			normalMeasureInfo.put("Thread", threadinfo);
		}
		if (setting.blnMemoryMeasure) {
			MeasureInfo heapinfo = new MeasureInfo(setting.getStringValue("memory.heapgroup.action.down.runcommand"));
			normalMeasureInfo.put("Heap", heapinfo);
			MeasureInfo nonheapinfo = new MeasureInfo(setting.getStringValue("memory.nonheapgroup.action.down.runcommand"));
			normalMeasureInfo.put("NonHeap", nonheapinfo);
		}
		return normalMeasureInfo;
	}

	@Override
	public final ArrayList<String> getMonitorField() {
		ArrayList<String> list = new ArrayList<String>();
		if (setting.blnThreadMeasure) {
			list.add("Thread");
		}
		if (setting.blnMemoryMeasure) {
			list.add("Heap");
			list.add("NonHeap");
		}
		return list;
	}
}
