/*
 * Measure thread that MonitorThread adds to every round. With runtime measurement on it watches
 * C-Heap through a RuntimeMonitor given the gap path, field Vmsize, every measure.interval.value
 * seconds; with it off it only does a HandShake check with no path and an empty down command,
 * every connect.wait seconds.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;
import com.zenlabex.jp.ha.jvmsaver.monitor.RuntimeMonitor;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.util.ArrayList;
import java.util.HashMap;

public class RuntimeMeasureThread extends MeasureThread {

	public RuntimeMeasureThread(String name, ISync psync, IJVMSaverConnect server, JVMSaverSetting setting) throws MonitorException {
		super("RuntimeMeasureThread_" + name, psync, server, setting);
	}

	@Override
	protected final int getChangeCount() {
		if (setting.blnRuntimeMeasure) {
			return conf.getIntValue("change.count");
		} else {
			// Handshake mode uses 1 instead of change.count.
			return 1;
		}
	}

	@Override
	protected final int getMeasureInterval() {
		if (setting.blnRuntimeMeasure) {
			return conf.getIntValue("measure.interval.value") * 1000;
		} else {
			// Handshake cadence follows the reconnect wait.
			return conf.getIntValue("connect.wait") * 1000;
		}
	}

	@Override
	protected final Object[][] getResource() throws MonitorException {
		if (setting.blnRuntimeMeasure) {
			return new Object[][] { { new RuntimeMonitor(server, setting, conf.getStringValue("path.gap")), "C-Heap" } };
		} else {
			// A null path is passed for the handshake monitor.
			return new Object[][] { { new RuntimeMonitor(server, setting, null), "HandShake" } };
		}
	}

	@Override
	protected final HashMap<String, MeasureInfo> getMeasureInfo() {
		HashMap<String, MeasureInfo> runtimeMeasureInfo = new HashMap<String, MeasureInfo>();
		if (setting.blnRuntimeMeasure) {
			// Keys match getMonitorField for the same flag.
			MeasureInfo vminfo = new MeasureInfo(setting.getStringValue("memory.vmsize.action.down.runcommand"));
			runtimeMeasureInfo.put("Vmsize", vminfo);
		} else {
			MeasureInfo hsinfo = new MeasureInfo("");
			runtimeMeasureInfo.put("HandShake", hsinfo);
		}
		return runtimeMeasureInfo;
	}

	@Override
	public final ArrayList<String> getMonitorField() {
		ArrayList<String> list = new ArrayList<String>();
		if (setting.blnRuntimeMeasure) {
			list.add("Vmsize");
		} else {
			list.add("HandShake");
		}
		return list;
	}
}
