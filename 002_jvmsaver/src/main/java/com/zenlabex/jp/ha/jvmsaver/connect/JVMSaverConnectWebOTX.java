package com.zenlabex.jp.ha.jvmsaver.connect;

import com.zenlabex.jp.ha.jvmsaver.exceptions.ConnectException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.monitor.WebOTXNotificationMonitor;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import javax.management.ObjectName;

/**
 * Connection to a WebOTX server, listening to its alive-check notifications.
 */
public class JVMSaverConnectWebOTX extends JVMSaverConnect {

	/** ObjectName of the alive-check MBean. */
	public static final String ALIVECHECK_NAME = "WebOTX:type=AliveCheck";

	/**
	 * Connect like a Sun JVM, then add a WebOTXNotificationMonitor to the alive-check MBean.
	 * A failure to add it is logged and the connection is kept.
	 *
	 * @param setting
	 *            setting data
	 * @throws ConnectException
	 */
	public void connect(JVMSaverSetting setting) throws ConnectException {
		connectRMI(setting, "jmxrmi", "otxconnect_001", "otxconnect_err_001");
		try {
			ObjectName name = new ObjectName(ALIVECHECK_NAME);
			server.addNotificationListener(name,
					new WebOTXNotificationMonitor(name, (String) arg[0], setting), null, null);
		} catch (Exception e) {
			JVMSaverLogger.writeJVMSaverLog("otxconnect_err_002", arg, e);
		}
	}
}
