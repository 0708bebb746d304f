/*
 * Feeds TimeFileHandler records whose times are set by hand, so rotation follows record time
 * instead of the clock. The expectations fit a first rotation at the next 00:00, then one every
 * two hours. Each file is named by the minute stamp of the record that opened it, and only two
 * files are kept.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

/** TimeFileHandler's rotation at the time point, then every interval, keeping logCount files. */
public class TimeFileHandlerTest {

    private static String stamp(Calendar c) {
        // Year, month, day, hour and minute: the part of the name expected in place of %g.
        return String.format("%1$tY%1$tm%1$td%1$tH%1$tM", c);
    }

    private static void publish(TimeFileHandler h, Calendar at) {
        LogRecord r = new LogRecord(Level.INFO, "line");
        r.setMillis(at.getTimeInMillis());
        h.publish(r);
    }

    @Test
    public void rotatesFirstAtTheTimePointThenEveryIntervalAndDropsTheOldest() throws Exception {
        Path dir = Files.createTempDirectory("rot");
        Calendar now = Calendar.getInstance();
        String first = stamp(now);
        // started after 00:00, so the first rotation waits for the next day's 00:00
        TimeFileHandler h = new TimeFileHandler(dir + "/x%g.log", 2, 0, 2);
        h.setFormatter(new JVMSaverLogFormatter());
        publish(h, now);

        Calendar next = (Calendar) now.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        // 00:05 the next day is past 00:00, so this record opens the second file.
        next.set(Calendar.MINUTE, 5);
        publish(h, next);
        String second = stamp(next);
        // 01:55 is before 02:00 and stays in the second file, giving it two lines.
        next.add(Calendar.MINUTE, 110);
        publish(h, next);
        // 02:05 passes 02:00 and opens the third file; the first is then dropped.
        next.add(Calendar.MINUTE, 10);
        publish(h, next);
        String third = stamp(next);
        h.close();

        String[] logs = dir.toFile().list((d, n) -> n.endsWith(".log"));
        Arrays.sort(logs);
        assertEquals(Arrays.asList("x" + second + ".log", "x" + third + ".log"), Arrays.asList(logs));
        assertEquals(2, Files.readAllLines(new File(dir.toFile(), "x" + second + ".log").toPath()).size());
        assertEquals(false, new File(dir.toFile(), "x" + first + ".log").exists());
    }
}
