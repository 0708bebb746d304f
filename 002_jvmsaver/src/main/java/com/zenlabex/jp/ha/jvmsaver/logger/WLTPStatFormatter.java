/*
 * Formats a WebLogic thread-pool record as a timestamp, a comma and the record message. The
 * message is filled with the pool name and seven counters from the QueueMonitor.ThreadPoolInfo
 * given as the second parameter.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import com.zenlabex.jp.ha.jvmsaver.monitor.QueueMonitor;

import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.logging.LogRecord;

public class WLTPStatFormatter extends JVMFormatter {

	private Object[] args2 = new Object[8];

	@Override
	public String format(LogRecord record) {

		StringBuffer sb = new StringBuffer();
		dat.setTimeInMillis(record.getMillis());
		Formatter formatter = new Formatter(sb);
		formatter.format("%1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL", dat);

		sb.append(",");

		Object[] p = record.getParameters();
		assert (p.length == 2);
		String name = (String) p[0];
		QueueMonitor.ThreadPoolInfo info = (QueueMonitor.ThreadPoolInfo) p[1];

		args2[0] = name;
		args2[1] = info.getCompletedRequestCount();
		args2[2] = info.getPendingUserRequestCount();
		// Throughput keeps at most two decimals, so 3.14159 prints as 3.14 and 2.0 as 2.
		args2[3] = new DecimalFormat("#.##").format(info.getThroughput());
		args2[4] = info.getExecuteThreadTotalCount();
		args2[5] = info.getExecuteThreadIdleCount();
		args2[6] = info.getHoggingThreadCount();
		args2[7] = info.getStandbyThreadCount();

		formatter.format(record.getMessage(), args2);
		sb.append(lineSeparator);
		return sb.toString();
	}
}
