/*
 * Measures garbage collection for one JVM as a single resource keyed "GarbageCollection". That key
 * must match across the resource table, the measure-info map and the monitor field list, since
 * MeasureThread looks up each analyzed key in its map. The superclass constructor calls these
 * hooks; they read only conf, setting and server, which it assigns before calling them.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;
import com.zenlabex.jp.ha.jvmsaver.monitor.GCMonitor;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.util.ArrayList;
import java.util.HashMap;

public class GCMeasureThread extends MeasureThread {

	public GCMeasureThread(
			String name,
			ISync psync,
			IJVMSaverConnect server,
			JVMSaverSetting setting) throws MonitorException {
		super("GCMeasureThread_"+name, psync, server, setting);
	}

	protected final int getChangeCount() {
		return conf.getIntValue("change.count");
	}

    protected final int getMeasureInterval() {
        // The setting is in seconds and is converted to milliseconds, e.g. 5 gives 5000.
        return conf.getIntValue("measure.interval.gc") * 1000;
    }

    protected final Object[][] getResource() throws MonitorException {
        return new Object[][]{
                {new GCMonitor(server, setting, conf), "GarbageCollection"}
        };
    }

    protected final HashMap<String, MeasureInfo> getMeasureInfo() {
    	HashMap<String, MeasureInfo> gcMeasureInfo = new HashMap<String, MeasureInfo>();

    	// The GC entry queues the command from gc.action.down.runcommand when its status changes.
    	MeasureInfo info = new MeasureInfo(setting.getStringValue("gc.action.down.runcommand"));
    	gcMeasureInfo.put("GarbageCollection", info);

    	return gcMeasureInfo;
    }

	public final ArrayList<String> getMonitorField() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("GarbageCollection");
		return list;
	}

}
