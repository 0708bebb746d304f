/*
 * Thread group whose members check a shared stop flag cooperatively: stopAllThreads sets it and
 * interrupts the group, and checkMonitorStopped turns it, or a zero finish count, into stop
 * exceptions. A member monitor thread that dies from an uncaught exception is restarted through
 * the admin thread.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMeasureException;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMonitorException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class MonitorThreadGroup extends ThreadGroup {
	private MonitorAdminThread mat = null;
	public static int STOP_NONE = 0;
	public static int STOP_MEASURE = 1;
	public static int STOP_MONIOTR = 2;
	private AtomicInteger monitorStopped = new AtomicInteger(STOP_NONE);

	public MonitorThreadGroup(String name, MonitorAdminThread mat) {
		super(name);
		this.mat = mat;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		JVMSaverLogger.writeJVMSaverLog("thread_err_001", e);
		if (t instanceof MonitorThread) {
			MonitorThread m = (MonitorThread) t;
			m.disconnect();
			// The replacement uses the same setting.
			mat.startMonitorThread(m.setting);
		}
	}

	public void stopAllThreads(int how) {
		// Only the first request since the last reset wins; later ones neither change the flag nor
		// interrupt.
		if (monitorStopped.compareAndSet(STOP_NONE, how)) {
			interrupt();
		}
	}

	public void setStopNone() {
		monitorStopped.set(STOP_NONE);
	}

	public static void checkMonitorStopped(Throwable e) throws StopMonitorException {
		// A zero finish count outranks the group flag.
		if (0 == JVMSaverMain.finish.getCount()) {
			throw new StopMeasureException(e);
		}
		Thread t = Thread.currentThread();
		ThreadGroup tg = t.getThreadGroup();
		if (tg instanceof MonitorThreadGroup) {
			int flag = ((MonitorThreadGroup) tg).monitorStopped.get();
			if (flag == MonitorThreadGroup.STOP_MEASURE) {
				throw new StopMeasureException(e);
			} else if (flag == MonitorThreadGroup.STOP_MONIOTR) {
				throw new StopMonitorException(e);
			}
		}
	}
}
