/*
 * Formats a WebLogic work-manager record as a timestamp, a comma and the record message. The
 * message is filled with five values: the server name, then the application name, name, completed
 * count and pending count from the QueueMonitor.WorkManagerInfo.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import com.zenlabex.jp.ha.jvmsaver.monitor.QueueMonitor;

import java.util.Formatter;
import java.util.logging.LogRecord;

public class WLWMStatFormatter extends JVMFormatter {

	private Object[] args2 = new Object[5];

	@Override
	public String format(LogRecord record) {

		StringBuffer sb = new StringBuffer();
		dat.setTimeInMillis(record.getMillis());
		Formatter formatter = new Formatter(sb);
		formatter.format("%1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL", dat);

		sb.append(",");

		//write log body
		Object[] p = record.getParameters();
		// The parameters must be the name string followed by the info object, or the casts below
		// fail.
		assert (p.length == 2);

		String name = (String) p[0];
		QueueMonitor.WorkManagerInfo info = (QueueMonitor.WorkManagerInfo) p[1];

		args2[0] = name;
		args2[1] = info.getApplicationName();
		args2[2] = info.getName();
		args2[3] = info.getCompletedRequests();
		args2[4] = info.getPendingRequests();

		formatter.format(record.getMessage(), args2);
		sb.append(lineSeparator);

		return sb.toString();
	}

}
