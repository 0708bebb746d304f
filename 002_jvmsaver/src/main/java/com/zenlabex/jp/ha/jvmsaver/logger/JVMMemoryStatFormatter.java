/*
 * Formats a memory statistics record as a timestamp, a comma and the message pattern applied to
 * nine values from the name and MemoryMonitor.MemoryUsageInfo parameters: pool name, type, current
 * init, used, committed and max, peak used, and a threshold figure. The reused args2 array relies
 * on format being synchronized.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import com.zenlabex.jp.ha.jvmsaver.monitor.MemoryMonitor;

import java.util.Formatter;
import java.util.logging.LogRecord;

public class JVMMemoryStatFormatter extends JVMFormatter {
    private Object[] args2 = new Object[9];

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
        MemoryMonitor.MemoryUsageInfo info = (MemoryMonitor.MemoryUsageInfo)params[1];
        args2[0] = name;
        args2[1] = info.getPoolName();
        args2[2] = info.getType();
        args2[3] = info.getUsage().getInit();
        args2[4] = info.getUsage().getUsed();
        args2[5] = info.getUsage().getCommitted();
        args2[6] = info.getUsage().getMax();
        args2[7] = info.getPeakUsage().getUsed();
        // When MemoryMonitor.jvmtype is set, the last value is max times the threshold percentage
        // divided by 100, e.g. max 1000 and threshold 80 give 800; otherwise it is 0.
        if(MemoryMonitor.jvmtype) {
        	args2[8] = info.getUsage().getMax() * info.getMemoryThreshold() / 100L;
        }else {
        	args2[8] = 0;
        }

        formatter.format(record.getMessage(), args2);
        sb.append(lineSeparator);

        return sb.toString();
    }
}
