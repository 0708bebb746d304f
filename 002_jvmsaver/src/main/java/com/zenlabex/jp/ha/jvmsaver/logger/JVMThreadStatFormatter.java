/*
 * Turns a thread-statistics record into one timestamped CSV-style entry. The record parameters
 * must be a name and a ThreadMonitor.ThreadsInfo. The record message is used as the format string
 * and receives four values: the name, the thread count, the deadlocked thread ids, and the details
 * and stack of each deadlocked thread.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import com.zenlabex.jp.ha.jvmsaver.monitor.ThreadMonitor;

import java.util.Formatter;
import java.util.Iterator;
import java.util.logging.LogRecord;

public class JVMThreadStatFormatter extends JVMFormatter {

	/**
	 * Reused on every call, which is why format is synchronized along with the shared dat
	 * calendar.
	 */
	private Object[] args2 = new Object[4];

	@Override
	public synchronized String format(LogRecord record) {

		StringBuffer sb = new StringBuffer();
		dat.setTimeInMillis(record.getMillis());
		Formatter formatter = new Formatter(sb);
		formatter.format("%1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL", dat);

		sb.append(",");

		//write log body
		Object[] p = record.getParameters();
		assert (p.length == 2);

		String name = (String) p[0];
		ThreadMonitor.ThreadsInfo info = (ThreadMonitor.ThreadsInfo) p[1];

		args2[0] = name;
		args2[1] = info.getThreadCount();

		// Ids are joined with " : "; deadlocks 12 and 15 give "12 : 15 : ". A thread whose id is
		// missing from the thread list adds its id but no detail lines.
		Iterator it = info.getDeadlocks().iterator();
		String dl = "";
		String ti = "";
		while (it.hasNext()) {
			Long id = (Long) it.next();
			dl += id.toString() + " : ";
			ThreadMonitor.ExtendThreadInfo extInfo = info.getThreadlist().get(id);
			if (extInfo != null) {
				ti += extInfo.getTinfo().getThreadName() + ",";
				ti += extInfo.getTinfo().getThreadId() + ",";
				ti += extInfo.getTinfo().getThreadState() + ",";
				ti += extInfo.getUserTime() + ",";
				ti += extInfo.getCpuTime() + ",";
				ti += extInfo.getTinfo().getWaitedCount() + ",";
				ti += extInfo.getTinfo().getWaitedTime() + ",";
				ti += extInfo.getTinfo().isInNative() + ",";
				ti += extInfo.getTinfo().isSuspended() + lineSeparator;
				StackTraceElement[] els = extInfo.getTinfo().getStackTrace();
				for (StackTraceElement e : els) {
					ti += e.getClassName() + ",";
					ti += e.getFileName() + ",";
					ti += e.getLineNumber() + ",";
					ti += e.getMethodName() + ",";
					ti += e.isNativeMethod() + lineSeparator;
				}
			}
		}
		args2[2] = dl;
		args2[3] = ti;

		// The record message must use positions 1 to 4 of args2.
		formatter.format(record.getMessage(), args2);
		sb.append(lineSeparator);

		return sb.toString();
	}

}
