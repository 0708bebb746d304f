/*
 * Starts and stops one monitoring thread group per JVM setting, driven by marker files on disk.
 * Every monitor.interval seconds it checks, for each setting, whether the monitor file built from
 * FILE_MONITOR and the setting's monname exists. If it exists and no group runs, it starts a
 * MonitorThread in a new group and creates the running file. If it is absent, it stops any running
 * group and deletes the running file. When the finish sync returns 0, it deletes both files for
 * every setting.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 *
 * 測定管理スレッドクラス<br>
 * <br>
 * 本クラスは Thread の拡張クラスです。
 * 測定管理スレッドは各モニターを起動停止を行います。
 *
 *
 */
public class MonitorAdminThread extends Thread {

	private ISync psync;
	private ISync finish;

	private HashMap<JVMSaverSetting, MonitorThreadGroup> hmMonitorGroup = new HashMap<JVMSaverSetting, MonitorThreadGroup>();
	private HashMap<JVMSaverSetting, Boolean> hmLogEvent = new HashMap<JVMSaverSetting, Boolean>();

	/**
	 * Format patterns filled with monname through String.format; they must be assigned before any
	 * instance is constructed.
	 */
	public static String FILE_MONITOR=null;
	public static String FILE_RUNNING=null;

	/**
	 * 測定管理スレッドを起動します。<br>
	 *
	 * @param settings	監視対象の設定一覧
	 * @param psync 	スレッド同期用オブジェクト
	 */
	public static void start(List<JVMSaverSetting> settings, ISync psync) {
		MonitorAdminThread thread = new MonitorAdminThread(settings, psync);

		thread.start();
	}

	MonitorAdminThread(List<JVMSaverSetting> settings, ISync psync) {
		super("MonitorAdminThread");

		this.psync = psync;
		this.finish = JVMSaverMain.finish;

		for (JVMSaverSetting setting : settings) {
			this.hmMonitorGroup.put(setting, null);
			this.hmLogEvent.put(setting, false);
			int iAutoStart = setting.getIntValue("auto.start");
			// auto.start 1 creates the monitor file up front, so the first check starts
			// monitoring.
			if(iAutoStart == 1){
				createRunningFile(setting, FILE_MONITOR);
			}
		}
	}

	@Override
	public final void run() {

		int monitorInterval = JVMSaverMain.conf.getIntValue("monitor.interval");

		while (true) {

			Set<JVMSaverSetting> settings = this.hmMonitorGroup.keySet();
			for (JVMSaverSetting setting: settings) {

				// モニター開始指示ファイルの存在確認
				boolean exists = monitorFileExists(setting);
				if (exists) {
					// A null entry means no group is running; while the file stays present,
					// nothing new is started.
					if (this.hmMonitorGroup.get(setting) == null) {
						startMonitorThread(setting);
						createRunningFile(setting, FILE_RUNNING);
					}
				}
				else {
					MonitorThreadGroup group = this.hmMonitorGroup.get(setting);
					if (group != null) {
						group.stopAllThreads(MonitorThreadGroup.STOP_MONIOTR);
						// Resetting the entry to null lets a recreated monitor file start a fresh
						// group later.
						this.hmMonitorGroup.put(setting, null);
						delRunningFile(setting, FILE_RUNNING);
					}
					else {
						// 一度だけログを出力
						Boolean notice = this.hmLogEvent.get(setting);
						// Logged once per absence; startMonitorThread resets the flag, so the next
						// absence logs again.
						if (!notice) {
							Object arg[] = new Object[1];
							arg[0] = setting.getStringValue("jvm.name");
							JVMSaverLogger.writeJVMSaverLog("monitor_thread_007", arg);

							this.hmLogEvent.put(setting, true);
						}
					}
				}
			}

			// monitor.interval is in seconds, e.g. 5 checks the files about every 5000 ms.
			int r = finish.waitSync(monitorInterval * 1000);
			if (r == 0) {
				break;
			}
		}

		// 起動ファイルの削除
		Set<JVMSaverSetting> settings = this.hmMonitorGroup.keySet();
		for (JVMSaverSetting setting: settings) {
			delRunningFile(setting, FILE_RUNNING);
			delRunningFile(setting, FILE_MONITOR);
		}
	}

	/**
	 * モニター開始指示ファイルの存在確認
	 */
	private boolean monitorFileExists(JVMSaverSetting setting) {
		String name = setting.getStringValue("monname");
		File monitorFile = new File(String.format(FILE_MONITOR, name));
		return monitorFile.isFile();
	}

	/**
	 * モニター起動中ファイルの生成
	 */
	private void createRunningFile(JVMSaverSetting setting, String runORmon) {
		String name = setting.getStringValue("monname");
		File runningFile = new File(String.format(runORmon, name));
		try {
			// createNewFile returns false for an existing file, and that is not logged; only an
			// exception logs monitor_thread_009.
			runningFile.createNewFile();
		}
		catch (Exception e) {
			Object arg[] = new Object[1];
			arg[0] = setting.getStringValue("jvm.name");
			JVMSaverLogger.writeJVMSaverLog("monitor_thread_009", arg);
		}
	}

	/**
	 * モニター起動中ファイルの削除
	 */
	private void delRunningFile(JVMSaverSetting setting, String runORmon) {
		String name = setting.getStringValue("monname");
		File runningFile = new File(String.format(runORmon, name));
		// A missing file is not treated as an error.
		if (runningFile.exists() == false)
			return;
		boolean delSuc = true;
		Exception ex = null;
		try {
			delSuc = runningFile.delete();
		}
		catch (Exception e) {
			delSuc = false;
			ex = e;
		}
		finally {
			if (delSuc == false) {
				// モニター起動中ファイルの削除に失敗しました。
				Object arg[] = new Object[1];
				arg[0] = setting.getStringValue("jvm.name");
				// ex is null when delete simply returned false.
				JVMSaverLogger.writeJVMSaverLog("monitor_thread_010", arg, ex);
			}
		}
	}

	/**
	 * 測定スレッド開始
	 */
	protected synchronized void startMonitorThread(JVMSaverSetting setting) {

		// スレッドグループの作成
		String name = setting.getStringValue("jvm.name");

		MonitorThreadGroup tg = new MonitorThreadGroup("MonitorThreadGroup_"+name, this);

		// スレッドの開始
		MonitorThread mt = new MonitorThread(tg, "MonitorThread_"+name, psync);
        // The setting is assigned before start so that run can read it.
        mt.setting = setting;
        mt.start();

		this.hmMonitorGroup.put(setting, tg);
		this.hmLogEvent.put(setting, false);
	}

}
