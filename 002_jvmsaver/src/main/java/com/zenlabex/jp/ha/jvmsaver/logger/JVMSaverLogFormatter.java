/*
 * Formats JVMSaver log records as one line of timestamp, level label and message joined by " : ",
 * followed by the stack trace of any attached throwable.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class JVMSaverLogFormatter extends JVMFormatter {

    @Override
    public synchronized String format(LogRecord record) {
        StringBuffer sb = new StringBuffer();

        dat.setTimeInMillis(record.getMillis());

        Formatter formatter = new Formatter(sb);
        formatter.format("%1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL", dat);

        sb.append(" : ");

        // Labels sit one step above the JDK level names: SEVERE prints FATAL, WARNING prints
        // ERROR, INFO prints "WARN " padded to five characters, FINE prints INFO and FINER prints
        // DEBUG; any other level prints no label, leaving two adjacent separators.
        if (record.getLevel() == Level.SEVERE) {
            sb.append("FATAL");
        } else if (record.getLevel() == Level.WARNING) {
            sb.append("ERROR");
        } else if (record.getLevel() == Level.INFO) {
            sb.append("WARN ");
        } else if (record.getLevel() == Level.FINE) {
            sb.append("INFO");
        } else if (record.getLevel() == Level.FINER) {
            sb.append("DEBUG");
        }

        sb.append(" : ");
        formatter.format(record.getMessage(), record.getParameters());

        sb.append(lineSeparator);

        if (record.getThrown() != null) {

            // Errors while printing the trace are ignored, so the line already built is still
            // returned.
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();

                sb.append(sw.toString());
            } catch (Throwable ex) {
            }
        }

        return sb.toString();
    }
}
