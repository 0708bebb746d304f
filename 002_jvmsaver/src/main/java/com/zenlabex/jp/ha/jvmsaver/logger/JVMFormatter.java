package com.zenlabex.jp.ha.jvmsaver.logger;

import java.util.Calendar;
import java.util.logging.Formatter;

/**
 * Base of the log and statistics formatters: the calendar they set to each record's time
 * and the line separator they end each line with.
 */
public abstract class JVMFormatter extends Formatter {
    /** Set to the record's time before each line is written. */
    protected Calendar dat = Calendar.getInstance();

    protected String lineSeparator = System.lineSeparator();
}
