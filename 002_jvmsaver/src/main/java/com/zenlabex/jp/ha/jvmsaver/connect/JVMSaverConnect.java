package com.zenlabex.jp.ha.jvmsaver.connect;

import com.zenlabex.jp.ha.jvmsaver.exceptions.ConnectException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;

/**
 * Skeleton class of MBeanServerConnection
 * 
 *
 */
public abstract class JVMSaverConnect implements IJVMSaverConnect {
	protected JMXConnector jmxc = null;

	protected static Object connectlock = new Object(); // Shared lock object

	protected MBeanServerConnection server = null;

	private NotificationListener listener = null;

	protected Object[] arg = new Object[5];

	/**
	 * Abstract method for connection
	 * 
	 * @param setting
	 *            setting data
	 * @throws ConnectException
	 */
	public abstract void connect(JVMSaverSetting setting)
			throws ConnectException;

	/**
	 * Disconnection
	 */
	public void disconnect() {
		try {
			// A failure to remove the listener or close the connection is logged
			JVMSaverLogger.writeJVMSaverLog("connect_001", arg);
			if (jmxc != null) {
				jmxc.removeConnectionNotificationListener(listener);
				jmxc.close();
				jmxc = null;
			}
		} catch (Exception e) {
			JVMSaverLogger.writeJVMSaverLog("connect_err_002", arg, e);
		}
	}

	/**
	 * Check JMX connection
	 * 
	 * @return True if connection succeed.
	 */
	public boolean IsConnected() {
		try {
			jmxc.getConnectionId();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Get connection information.
	 * 
	 * @return MBeanServerConnection data
	 */
	public MBeanServerConnection getMBeanServerConnection() {
		return server;
	}

	/**
	 * Set the connecion listener for connection confirmation
	 * 
	 * @param setting
	 *            setting data
	 */
	public void setConnectionNotificationListener(JVMSaverSetting setting) {
		listener = new ConnectionNotificationListener(setting);
		jmxc.addConnectionNotificationListener(listener, null, null);

		// If no error occurs connection succeeded
		setting.connectionFlag = 1;
	}
}
