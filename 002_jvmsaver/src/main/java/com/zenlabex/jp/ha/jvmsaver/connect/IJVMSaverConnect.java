/*
 * Contract for a JMX link to a monitored JVM: connect with the settings, attach the close
 * listener, read the MBeanServerConnection, check IsConnected, and disconnect.
 */
package com.zenlabex.jp.ha.jvmsaver.connect;

import com.zenlabex.jp.ha.jvmsaver.exceptions.ConnectException;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import javax.management.MBeanServerConnection;

/**
 * Interface MBeanServerConnection
 * 
 *
 */
public interface IJVMSaverConnect {

	public void connect(JVMSaverSetting setting) throws ConnectException;

	public boolean IsConnected();

	public MBeanServerConnection getMBeanServerConnection();

	public void disconnect();

	public void setConnectionNotificationListener(JVMSaverSetting setting);

}
