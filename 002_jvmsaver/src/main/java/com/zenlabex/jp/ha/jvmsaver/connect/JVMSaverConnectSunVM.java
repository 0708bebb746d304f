package com.zenlabex.jp.ha.jvmsaver.connect;

import com.zenlabex.jp.ha.jvmsaver.exceptions.ConnectException;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

/**
 * Connection to a Sun JVM through its JMX port (jvm.host, jvm.port).
 */
public class JVMSaverConnectSunVM extends JVMSaverConnect {

	/**
	 * Connect to service:jmx:rmi:///jndi/rmi://host:port/jmxrmi
	 *
	 * @param setting
	 *            setting data
	 * @throws ConnectException
	 */
	public void connect(JVMSaverSetting setting) throws ConnectException {
		connectRMI(setting, "jmxrmi", "sunconnect_001", "sunconnect_err_001");
	}
}
