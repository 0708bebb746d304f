package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMeasureException;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMonitorException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.monitor.Monitor;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.util.HashMap;

/**
 *
 * 平均測定スレッドクラス<br>
 * <br>
 * 本クラスは AbstractMeasure の拡張クラスです。
 * 本クラスは一定の間隔で平均計測を行うスレッドです。
 *
 */
public abstract class AverageMeasureThread extends AbstractMeasure {

	// thread synchronized
	protected ISync		psync = null;

	// setting
	protected JVMSaverSetting	setting;

	// 平均計測間隔
	private final int	arerageInterval;

	// 状態
	private int			state	= Monitor.jvm_state_average_normal;

	/**
	 * コンストラクタです。<br>
	 *
	 * @param name	スレッド名
	 * @param psync スレッド同期オブジェクト
	 * @param setting 設定ファイルオブジェクト
	 */
	public AverageMeasureThread(String name, ISync psync, JVMSaverSetting setting) {
		super(name);

		this.psync = psync;
		this.setting = setting;
		// Counted before start; the finally in run() calls delSync on every exit, including both
		// stop exceptions.
		this.psync.addSync();

		// An abstract method runs from the constructor, so subclass fields are not yet initialised
		// when it is called.
		arerageInterval = getArerageInterval();
	}

	@Override
	public final void run() {

		Object arg[] = new Object[2];

		arg[0] = setting.getStringValue("jvm.name");
		arg[1] = getName();

		// スレッド起動ログ
		JVMSaverLogger.writeJVMSaverLog("monitor_thread_001", arg);

		try {

			// 平均計測
			doTask();

			// スレッド終了ログ
			JVMSaverLogger.writeJVMSaverLog("monitor_thread_002", arg);

        } catch (StopMeasureException e) {
			// スレッド終了ログ
			arg[1] = getName();
			JVMSaverLogger.writeJVMSaverLog("monitor_thread_002", arg);
			return;
		} catch (StopMonitorException e) {
	        // スレッド中断要求受信ログ
			arg[1] = getName();
			JVMSaverLogger.writeJVMSaverLog("monitor_thread_008", arg);
	        return;
		} finally {

			// スレッド終了
			psync.delSync();
		}
	}

	// 終了要求まで平均計測を繰り返す
	private void doTask() {

		// waitSync returns 0 once shutdown is signalled, ending the loop; otherwise it also paces
		// the loop by arerageInterval.
		while (JVMSaverMain.finish.waitSync(arerageInterval) != 0) {

			// 平均計測
			int r = average();
			// state starts at average normal, and only a result that differs from the last one is
			// stored and queued as an action.
			if (r == state) {
				continue;
			}

			state = r;
			JVMSaverMain.actionqueue.add(JVMSaverMain.actionqueue.getActionQueueData(
					new MeasureThread.MeasureInfo("", "", 0, r), setting, null, null, null, null,
					new Object[] { setting.getStringValue("jvm.name") }));
		}
	}

	/**
	 * 平均計測を行います。<br>
	 */
	protected abstract int average();

	/**
	 * 平均計測の間隔を取得します。<br>
	 */
	protected abstract int getArerageInterval();

	protected abstract HashMap<String, MeasureThread.MeasureInfo> getMeasureInfo();

}
