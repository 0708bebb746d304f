/*
 * Logs the uncaught throwable and, for a dying ActionThread, releases its psync count and starts a
 * replacement with the same sync and this handler.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;

public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		JVMSaverLogger.writeJVMSaverLog("thread_err_001", e);
		if (thread instanceof ActionThread) {
			System.out.println("ActionThread finish by uncaughtException.");
			ActionThread ac = (ActionThread) thread;
			ac.psync.delSync();
			ActionThread.start(ac.psync, this);
		} else {
			assert (false);
		}
	}
}
