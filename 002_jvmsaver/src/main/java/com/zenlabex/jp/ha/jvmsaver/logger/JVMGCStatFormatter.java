/*
 * Formats a GC statistics record as a timestamp, a comma and the record message, used as a
 * java.util.Formatter pattern over four values: the name parameter, then the GC name, count and
 * time from the GCMonitor.GCInfo parameter. args2 is reused across calls, which the synchronized
 * format keeps from interleaving.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import com.zenlabex.jp.ha.jvmsaver.monitor.GCMonitor;

import java.util.Formatter;
import java.util.logging.LogRecord;

public class JVMGCStatFormatter extends JVMFormatter {
    private Object[] args2 = new Object[4];

    @Override
    public synchronized String format(LogRecord record) {
        StringBuffer sb = new StringBuffer();

        dat.setTimeInMillis(record.getMillis());

        Formatter formatter = new Formatter(sb);
        formatter.format("%1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL", dat);
        sb.append(",");

        Object[] params = record.getParameters();
        assert params.length == 2;

        String name = (String)params[0];
        GCMonitor.GCInfo info = (GCMonitor.GCInfo)params[1];
        args2[0] = name;
        args2[1] = info.getName();
        args2[2] = info.getCount();
        args2[3] = info.getTime();

        formatter.format(record.getMessage(), args2);
        sb.append(lineSeparator);

        return sb.toString();
    }
}
