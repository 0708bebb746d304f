package com.zenlabex.jp.ha.jvmsaver.connect;

import com.zenlabex.jp.ha.jvmsaver.exceptions.ConnectException;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

/**
 * Connection to the runtime MBean server of a WebLogic Server.
 */
public class JVMSaverConnectWL extends JVMSaverConnect {

	/** JNDI name of the runtime MBean server. */
	public static final String JNDI_NAME = "weblogic.management.mbeanservers.runtime";

	/**
	 * Connect to service:jmx:rmi:///jndi/rmi://host:port/weblogic.management.mbeanservers.runtime
	 *
	 * @param setting
	 *            setting data
	 * @throws ConnectException
	 */
	public void connect(JVMSaverSetting setting) throws ConnectException {
		connectRMI(setting, JNDI_NAME, "wlconnect_001", "wlconnect_err_001");
	}
}
