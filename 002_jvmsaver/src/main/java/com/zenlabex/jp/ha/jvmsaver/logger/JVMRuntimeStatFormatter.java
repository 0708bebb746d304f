/*
 * Formats a runtime statistics record as a timestamp, a comma and the message pattern filled from
 * the name parameter and a RuntimeMonitor.RuntimeInfo: start time, up time and one string
 * summarising each C heap entry. The reused args2 array relies on format being synchronized.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import com.zenlabex.jp.ha.jvmsaver.monitor.RuntimeMonitor;

import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.LogRecord;

public class JVMRuntimeStatFormatter extends JVMFormatter {
    private Object[] args2 = new Object[5];
    /**
     * Pattern "#" prints gaps with no fraction digits, rounding half-even, e.g. 3.7 as 4 and 2.5
     * as 2.
     */
    private DecimalFormat fmt = new DecimalFormat("#");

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
        RuntimeMonitor.RuntimeInfo info = (RuntimeMonitor.RuntimeInfo)params[1];
        args2[0] = name;
        args2[1] = info.getStartTime();
        args2[2] = info.getUpTime();

        Map<String, RuntimeMonitor.ProcessCHeapInfo> cHeap = info.getCHeap();
        String result = "";
        // Each entry adds name:pid,gap: in the map's key order, e.g. A with pid 10 and gap 4 and B
        // with pid 11 and gap 0 give "A:10,4:B:11,0:" before the final colon is cut; an empty map
        // leaves an empty string.
        for (Iterator<String> iterator = cHeap.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            RuntimeMonitor.ProcessCHeapInfo cInfo = cHeap.get(key);
            result += cInfo.getName();
            result += ":";
            result += cInfo.getPid();
            result += ",";
            result += fmt.format(cInfo.getGap());
            result += ":";
        }
        // drop the trailing separator
        if(result.length() > 2) {
            args2[3] = result.substring(0, result.length() - 1);
        }else {
            args2[3] = result;
        }


        formatter.format(record.getMessage(), args2);
        sb.append(lineSeparator);

        return sb.toString();
    }
}
