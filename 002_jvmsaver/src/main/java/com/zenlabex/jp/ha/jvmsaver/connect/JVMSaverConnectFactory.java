/*
 * Turns jvm.servertype into one of four connection classes, connects it, then attaches the close
 * listener, so the caller receives an already-connected object.
 */
package com.zenlabex.jp.ha.jvmsaver.connect;

import com.zenlabex.jp.ha.jvmsaver.exceptions.ConnectException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

/**
 * JVMSaverConnect class factory
 * 
 *
 */
public class JVMSaverConnectFactory {
	/**
	 * Create JVMSaverConnect class
	 * 
	 * @param setting
	 *            setting data
	 * @return JVMSaverConnect
	 * @throws ConnectException
	 */
	public static IJVMSaverConnect getJVMSaverConnect(JVMSaverSetting setting)
			throws ConnectException {
		assert (setting != null);

		String type = setting.getStringValue("jvm.servertype");
		IJVMSaverConnect c = null;

		// Matching ignores case, e.g. "Local" selects the local VM class; any unlisted type is
		// logged with the JVM name and key, then rejected with ConnectException.
		if (type.compareToIgnoreCase("sun") == 0) {
			c = new JVMSaverConnectSunVM();
		} else if (type.compareToIgnoreCase("weblogic") == 0) {
			c = new JVMSaverConnectWL();
		} else if (type.compareToIgnoreCase("webotx") == 0) {
			c = new JVMSaverConnectWebOTX();
		} else if (type.compareToIgnoreCase("local") == 0) {
			c = new JVMSaverConnectLocalVM();
		} else {
			Object arg[] = { setting.getStringValue("jvm.name"),
					"jvm.servertype", type };
			JVMSaverLogger.writeJVMSaverLog("connect_err_001", arg);
			throw new ConnectException("error: jvm.servertype is wrong.["
					+ type + "]");
		}

		// A ConnectException from connect propagates from here, so no listener is attached and no
		// object is returned.
		c.connect(setting);

		//  Set the connection lisner
		// 接続リスナーの設定
		c.setConnectionNotificationListener(setting);

		return c;
	}
}
