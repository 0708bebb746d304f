/*
 * Listens for JMX notifications and writes one log line for each one whose type and message both
 * equal the alive-check failure pair; all other notifications are ignored.
 */
package com.zenlabex.jp.ha.jvmsaver.monitor;

import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * WebOTXの通知を受け取るリスナ
 */
public class WebOTXNotificationMonitor implements  NotificationListener
{
	// ログメッセージ引数
	private Object[] arg = new Object[4];
	
	/**
	 * コンストラクタ
	 * @param objectName 対象のObjectName
	 * @param jvmName JVM名
	 * @param setting JVMSaver設定ファイル
	 */
    public WebOTXNotificationMonitor(ObjectName objectName, String jvmName, JVMSaverSetting setting )
    {
    	// 格納
    	arg[0] = jvmName;
    	// Slots 0 and 1 are set once, so every log line from this listener names the same JVM and
    	// source MBean.
    	arg[1] = objectName.getCanonicalName().toString();
    }
    
    /**
     * notificationを受け取って、生存確認失敗の通知ならログを出力する。
     * @param notification 通知
     * @param handback なし
     */
    @Override
    public void handleNotification( Notification notification, Object handback )
    {
    	String type = notification.getType();
    	String message = notification.getMessage();
    	// Both strings must match exactly, as equals is case-sensitive.
    	if ( !type.equals( "nec.webotx.monitor.alivecheck.not-alive" ) || !message.equals( "failed" ) ) {
    		return;
    	}
    	// Slots 2 and 3 are overwritten for each matching notification before logging.
    	arg[2] = type;
    	arg[3] = message;
    	JVMSaverLogger.writeJVMSaverLog("webotx_notification_receive_001", arg);
    }
}
