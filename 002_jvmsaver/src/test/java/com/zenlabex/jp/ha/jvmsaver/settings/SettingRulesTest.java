/*
 * Checks the settings parsers through InProcess. Common values that are out of range or unknown
 * fall back to defaults. Monitor entries with missing or wrong required values are refused, and
 * accepted entries come back normalized. setUp writes the same common configuration before each
 * test.
 */
package com.zenlabex.jp.ha.jvmsaver.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zenlabex.jp.ha.jvmsaver.InProcess;

import org.junit.Before;
import org.junit.Test;

/** The settings parsers: defaults, ranges and refusals. */
public class SettingRulesTest {

    @Before
    public void setUp() throws Throwable {
        // Each value serves a check below: the interval is out of range, the retry count valid,
        // the log level unknown.
        InProcess.conf("measure.interval.value = 5", "connect.retry = 4", "log.level = NONE", "jvm.count = 2");
    }

    @Test
    public void commonValuesOutOfRangeOrUnknownFallBackToDefaults() {
        JVMSaverConf conf = com.zenlabex.jp.ha.jvmsaver.JVMSaverMain.conf;
        assertEquals(60, conf.getIntValue("measure.interval.value"));
        assertEquals(4, conf.getIntValue("connect.retry"));
        assertEquals("INFO", conf.getStringValue("log.level"));
        // Neither value is given, so both come back as defaults.
        assertEquals(5, conf.getIntValue("change.count"));
        assertEquals(25500, conf.getIntValue("admin.port"));
    }

    private void assertRefused(String... lines) {
        try {
            InProcess.setting(lines);
            fail("accepted " + String.join(", ", lines));
        } catch (Throwable refused) {
            // the entry is refused
        }
    }

    @Test
    public void sizesWithoutAUnitAreKilobytesOrScaledMegabytes() {
        // With true a bare number is kept; with false it is multiplied by 1024, and 2m gives 2 ×
        // 1024 = 2048.
        assertEquals(10, FileSizeFilter.strToNum("10", true));
        assertEquals(10240, FileSizeFilter.strToNum("10", false));
        assertEquals(2048, FileSizeFilter.strToNum("2m", false));
    }

    @Test
    public void monitorEntriesAreRefusedWhenRequiredValuesAreMissingOrWrong() throws Throwable {
        // Refused in turn: no jvm.name, an unknown server type, port 0, port 65536, and a command
        // whose file does not exist.
        assertRefused("monname = m", "jvm.servertype = sun", "jvm.port = 1000");
        assertRefused("monname = m", "jvm.name = j", "jvm.servertype = jrockit", "jvm.port = 1000");
        assertRefused("monname = m", "jvm.name = j", "jvm.servertype = sun", "jvm.port = 0");
        assertRefused("monname = m", "jvm.name = j", "jvm.servertype = sun", "jvm.port = 65536");
        assertRefused("monname = m", "jvm.name = j", "jvm.servertype = sun", "jvm.port = 1000",
                "thread.action.down.runcommand = /no/such/file arg");
        // The test expects null here rather than an exception.
        assertNull(InProcess.setting("targetnum = 2", "monname = m", "jvm.name = j", "jvm.servertype = sun",
                "jvm.port = 1000"));
    }

    @Test
    public void monitorEntryValuesAreNormalized() throws Throwable {
        InProcess.script("down.sh");
        InProcess.script("my up.sh");
        // The LOCAL server type accepts port 0, which the sun type refuses.
        JVMSaverSetting local = InProcess.setting("monname = m", "jvm.name = j", "jvm.servertype = LOCAL",
                "jvm.port = 0", "jvm.host = example.org", "action.down.runcommand = bin/down.sh",
                "action.down.collect = \"bin/down.sh\"", "action.up.runcommand = \"bin/my up.sh\"",
                "thread.count.check = 1", "thread.count.threshold = 70000");
        // For LOCAL the port is emptied and the host replaced by localhost.
        assertEquals("", local.getStringValue("jvm.port"));
        assertEquals("localhost", local.getStringValue("jvm.host"));
        // Relative command paths are resolved under the install directory, with the quotes removed
        // and the inner blank kept.
        assertEquals(InProcess.install + "/bin/down.sh", local.getStringValue("action.down.runcommand"));
        assertEquals(InProcess.install + "/bin/down.sh", local.getStringValue("action.down.collect"));
        assertEquals(InProcess.install + "/bin/my up.sh", local.getStringValue("action.up.runcommand"));
        // 70000 is out of range and becomes 0; memory.heap.threshold is not given and defaults to
        // 80.
        assertEquals(0, local.getIntValue("thread.count.threshold"));
        assertEquals(80, local.getIntValue("memory.heap.threshold"));
    }
}
