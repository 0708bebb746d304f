/*
 * Watches a JMX connector for closure: a closed notification with the exact message "Client has
 * been closed" sets the setting's connectionFlag to 0 and logs the JVM name, type and message.
 */
package com.zenlabex.jp.ha.jvmsaver.connect;

import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import javax.management.Notification;
import javax.management.NotificationListener;

public class ConnectionNotificationListener implements NotificationListener {

	private JVMSaverSetting setting = null;

	public ConnectionNotificationListener(JVMSaverSetting setting){
		this.setting = setting;
	}
	
	/**
	 * Both strings must match exactly, so closed notifications with any other message are ignored;
	 * arg[3] is left null.
	 */
	public void handleNotification(Notification notification, Object handback) {
		// Mark the connection as closed when the client has been closed
		if(notification.getType().equals("jmx.remote.connection.closed")) {
			if(notification.getMessage().equals("Client has been closed")) {
				this.setting.connectionFlag = 0;
				Object[] arg = new Object[4];
				arg[0] = this.setting.getStringValue("jvm.name");
				arg[1] = notification.getType();
				arg[2] = notification.getMessage();
				JVMSaverLogger.writeJVMSaverLog("connect_notification_receive_001", arg);
			}
		}

	}

}
