/*
 * Sets the statics that JVMSaverMain's main sets, so that tests can read settings and drive
 * monitors inside the test JVM. conf must run before setting, because setting reads jvm.count from
 * JVMSaverMain.conf. connect hands monitors a given MBean server with no real connection.
 */
package com.zenlabex.jp.ha.jvmsaver;

import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverConf;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.MBeanServerConnection;

/** Sets up JVMSaverMain's statics as main does, for tests of the rules inside one JVM. */
public class InProcess {
    /**
     * Shared by every test in the JVM and created once; the paths set from it stay fixed for the
     * whole run.
     */
    public static Path install;

    /**
     * The first call sets up the logger, a temp directory with tmp and bin, the OS and the paths.
     * Every call then reads the given common lines into a new JVMSaverConf and makes it the
     * current one.
     */
    public static synchronized JVMSaverConf conf(String... common) throws Throwable {
        if (install == null) {
            JVMSaverLogger.init();
            install = Files.createTempDirectory("jra");
            Files.createDirectories(install.resolve("tmp"));
            Files.createDirectories(install.resolve("bin"));
            JVMSaverMain.current_os = "linux";
            JVMSaverMain.jrapath = install.toString();
            JVMSaverConf.path_log_default = install.toString();
            JVMSaverConf.path_srv_default = "";
        }
        JVMSaverConf conf = new JVMSaverConf();
        conf.readCmnArray(common);
        JVMSaverMain.conf = conf;
        return conf;
    }

    /** A monitor entry read as main reads it; false when readMonArray skips it. */
    public static JVMSaverSetting setting(String... lines) throws Throwable {
        JVMSaverSetting setting = new JVMSaverSetting();
        // Passes the jvm.count already read from the common lines, so conf must have been called
        // first.
        if (!setting.readMonArray(JVMSaverMain.conf.getIntValue("jvm.count"), lines)) {
            return null;
        }
        setting.setMonitorFlag();
        return setting;
    }

    /** A connection that is always up and hands the monitors the given MBean server. */
    public static IJVMSaverConnect connect(MBeanServerConnection mbs) {
        return new IJVMSaverConnect() {
            public void connect(JVMSaverSetting s) { }
            public boolean IsConnected() { return true; }
            public MBeanServerConnection getMBeanServerConnection() { return mbs; }
            public void disconnect() { }
            public void setConnectionNotificationListener(JVMSaverSetting s) { }
        };
    }

    /**
     * The script echoes its arguments to its standard output; it does not write to any actions
     * file.
     */
    public static String script(String name) throws IOException {
        Path script = install.resolve("bin/" + name);
        Files.writeString(script, "#!/bin/sh\necho \"$@\"\n");
        script.toFile().setExecutable(true);
        return script.toString();
    }
}
