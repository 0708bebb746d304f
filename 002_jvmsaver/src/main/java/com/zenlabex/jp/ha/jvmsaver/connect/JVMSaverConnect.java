package com.zenlabex.jp.ha.jvmsaver.connect;

import com.zenlabex.jp.ha.jvmsaver.exceptions.ConnectException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import java.util.HashMap;
import java.util.Map;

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
	 * Connect with the JMX RMI connector to the JVM of the setting, at the given JNDI name.
	 * Fills arg with the JVM name, host, port and user id and logs msg; on failure logs errmsg
	 * and throws ConnectException.
	 */
	protected void connectRMI(JVMSaverSetting setting, String jndiname, String msg, String errmsg)
			throws ConnectException {
		String user = setting.getStringValue(JVMSaverSetting.jvm_user_id);
		arg[0] = setting.getStringValue(JVMSaverSetting.jvm_name);
		arg[1] = setting.getStringValue(JVMSaverSetting.jvm_host);
		arg[2] = setting.getStringValue(JVMSaverSetting.jvm_port);
		arg[3] = user;
		JVMSaverLogger.writeJVMSaverLog(msg, arg);
		try {
			Map<String, Object> env = new HashMap<String, Object>();
			if (user != null && user.length() > 0) {
				env.put(JMXConnector.CREDENTIALS, new String[] { user,
						setting.getStringValue(JVMSaverSetting.jvm_user_passwd) });
			}
			open(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + arg[1] + ":" + arg[2] + "/" + jndiname), env);
		} catch (Exception e) {
			JVMSaverLogger.writeJVMSaverLog(errmsg, arg, e);
			throw new ConnectException(e);
		}
	}

	/**
	 * Open jmxc and server on the given address.
	 */
	protected void open(JMXServiceURL url, Map<String, Object> env) throws Exception {
		jmxc = JMXConnectorFactory.connect(url, env);
		server = jmxc.getMBeanServerConnection();
	}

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
