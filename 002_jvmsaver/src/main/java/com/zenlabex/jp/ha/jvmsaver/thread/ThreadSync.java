/*
 * Counting monitor shared by threads: they add on creation and remove on exit, and waitSync lets a
 * caller wait up to a timeout for a removal and read the remaining count.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMeasureException;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMonitorException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;

/*
 * 同期クラス
 */
public class ThreadSync implements ISync {

	/*
	 * 存在するスレッドのカウンター
	 */
	private int cnt;

	public ThreadSync() {
		cnt = 0;
	}

	/*
	 * 同期カウンターを初期化する。
	 */
	public synchronized void initSync() {
		cnt = 0;
	}

	/*
	 * スレッドオブジェクト生成時に呼び出され、生存スレッド数をインクリメントする。
	 */
	public synchronized void addSync() {
		cnt++;
	}

	/*
	 * スレッドオブジェクト消滅時に呼び出され、生存スレッド数をデクリメントする。
	 */
	public synchronized void delSync() {
		// Extra calls never drive the count below zero.
		if (cnt > 0) {
			cnt--;
		}
		try {
			notifyAll();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * 生きているスレッド数を返す
	 */
	public synchronized int getCount() {
		return cnt;
	}

	/*
	 * 生存中のスレッドを待つ。
	 */
	public synchronized int waitSync(long to) throws StopMonitorException, StopMeasureException {
		// At zero it returns at once; an interrupt becomes a stop exception when a stop is
		// pending, otherwise it is logged.
		if (cnt > 0) {
			try {
				wait(to);
			} catch (InterruptedException e) {
				MonitorThreadGroup.checkMonitorStopped(e);
				JVMSaverLogger.writeJVMSaverLog("thread_err_002", e);
			}
		}
		return cnt;
	}

}
