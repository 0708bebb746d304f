/*
 * Holds the property keys, value parsers and derived monitoring flags for the configuration file
 * of one monitored JVM. The inherited loader is given three tables that pair each key with an
 * IGetParamValue parser: getCheckParamf for the 0/1 "{item}.check" switches, getParamDef for
 * common values and thresholds, and getAppendedParamDef for JRockit and WebLogic extras. Many
 * threshold parsers are handed a check switch, read with getIntValue while the table is being
 * built, and return not_montr instead of parsing when that switch is not do_montr. After loading,
 * setMonitorFlag turns the stored values into the bln*Measure booleans and, when memory monitoring
 * is on, fills memoryParam. Parsers report problems through JVMSaverLogger using the shared arg
 * array, whose slot 0 is set to the file path by getPath.
 */
package com.zenlabex.jp.ha.jvmsaver.settings;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.exceptions.SettingException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a settings of appication.
 * The parameters are defined in this class.
 */
public class JVMSaverSetting extends Setting {

    ////////////////////////////////////////////////////////////////
    // common values
    ////////////////////////////////////////////////////////////////
//        It is a parameter to monitor JVM, monname for comprehensive.
    public static final String monname = "monname";
    /**
     * Parsed by GetParamIntValueNoDef( 0, 24 ), so any text that is not a whole number from 0 to
     * 24 is stored as "-1" rather than replaced by a default.
     */
    public static final String targetnum = "targetnum";
    public static final String jvm_name = "jvm.name";
    public static final String jvm_servertype = "jvm.servertype";
    /**
     * GetParamJVMHostname ignores whatever the file contains for this key and stores "localhost".
     */
    public static final String jvm_host = "jvm.host";
    /**
     * Required and range-checked to 1..65535 unless jvm.servertype is "local", in which case the
     * parser stores "" without looking at the value.
     */
    public static final String jvm_port = "jvm.port";
    public static final String jvm_user_id = "jvm.user.id";
    public static final String jvm_user_passwd = "jvm.user.passwd";
    public static final String jvm_stdout = "jvm.stdout";
    public static final String jvm_stderr = "jvm.stderr";
    public static final String jvm_processname = "jvm.processname";
    private static final long jrockit_maxsize = 1047527424;
    public static final String jvm_alias = "jvm.alias";
    /**
     * The JRockit max-size keys are registered only by getAppendedParamDef, and only when
     * JVMSaverMain.current_os does not contain "windows"; each is given GetStaticIntValue( -1 ).
     */
    public static final String jrockit_memory_nonheap_maxsize = "jrockit.memory.nonheap.maxsize";
    public static final String jrockit_memory_heap_maxsize = "jrockit.memory.heap.maxsize";
    public static final String jrockit_memory_nursery_maxsize = "jrockit.memory.nursery.maxsize";
    public static final String jrockit_memory_oldspace_maxsize = "jrockit.memory.oldspace.maxsize";
    public static final String jrockit_memory_classmemory_maxsize = "jrockit.memory.classmemory.maxsize";
    public static final String jrockit_memory_classblockmemory_maxsize = "jrockit.memory.classblockmemory.maxsize";
//        - Monitoring configuration file
    public static final String MONITOR_FILEPATH = "/var/opt/HA/JVMSaver/tmp/";
    /**
     * Percentage from 0 to 100, default 80, parsed by GetParamIntValue1 so a bad value is logged
     * and replaced; getMemoryMonitorParam also reuses it as the threshold of the JRockit "Heap"
     * pool.
     */
    public static final String memory_heap_threshold = "memory.heap.threshold";
    public static final String memory_nonheap_threshold = "memory.nonheap.threshold";
    /**
     * Unlike the heap and non-heap thresholds, this and the eden and survivor thresholds use
     * GetParamIntValue with a default of 0, gated by their own check switches, which default to 0.
     */
    public static final String memory_codecash_threshold = "memory.codecash.threshold";
    protected static int memory_codecash_check_value = -1;
    public static final String memory_eden_threshold = "memory.eden.threshold";
    public static final String memory_survivor_threshold = "memory.survivor.threshold";
    public static final String memory_tenured_threshold = "memory.tenured.threshold";
    public static final String memory_perm_threshold = "memory.perm.threshold";
    public static final String memory_perm_ro_threshold = "memory.perm.ro.threshold";
    public static final String memory_perm_rw_threshold = "memory.perm.rw.threshold";
    public static final String memory_cheap_threshold = "memory.cheap.threshold";
    /**
     * The max-size keys accept 0..100*1024 (0..102400) with default 0; they become the pool limits
     * in getMemoryMonitorParam only when jvmtype equals JVM_TYPE_SUN_MAXSIZE.
     */
    public static final String memory_heap_maxsize = "memory.heap.maxsize";
    public static final String memory_nonheap_maxsize = "memory.nonheap.maxsize";
    public static final String memory_codecash_maxsize = "memory.codecash.maxsize";
    public static final String memory_eden_maxsize = "memory.eden.maxsize";
    public static final String memory_survivor_maxsize = "memory.survivor.maxsize";
    public static final String memory_tenured_maxsize = "memory.tenured.maxsize";
    /**
     * Gated by memory.metaspace.check, whose default in getCheckParamf is 0, so without that
     * switch the parser returns not_montr.
     */
    public static final String memory_metaspace_maxsize = "memory.metaspace.maxsize";
    public static final String memory_ccs_maxsize = "memory.ccs.maxsize";
    public static final String memory_nonnmethods_maxsize = "memory.nonnmethods.maxsize";
    public static final String memory_profilednmethods_maxsize = "memory.profilednmethods.maxsize";
    public static final String memory_nonprofilednmethods_maxsize = "memory.nonprofilednmethods.maxsize";
    /**
     * Compared case-insensitively against JVM_TYPE_SUN_MAXSIZE and JVM_TYPE_JROCKIT to choose
     * which switches decide memory monitoring and which values fill memoryParam.
     */
    public static final String jvmtype = "jvmtype";
    public static final String memory_vmsize_threshold = "memory.vmsize.threshold";
//        - Threshold value checking
    public static final String thread_count_threshold = "thread.count.threshold";
//        - Threshold value checking
    public static final String GC_time_threshold = "gc.time.threshold";
    /**
     * Default 1, range 0..65535, gated by gc.cont.check whose default is 1, so a file that sets
     * neither key still leaves this threshold active at 1.
     */
    public static final String GC_cont_threshold = "gc.cont.threshold";
    /**
     * The three objects.* keys are added to the definitions only when JVMSaverMain.current_os does
     * not contain "windows".
     */
    public static final String objects_output_count = "objects.output.count";
    public static final String objects_signature = "objects.signature";
    public static final String objects_space_threshold = "objects.space.threshold";
    public static final String jrockit_memory_nursery_threshold = "jrockit.memory.nursery.threshold";
    public static final String jrockit_memory_oldspace_threshold = "jrockit.memory.oldspace.threshold";
    public static final String jrockit_memory_classmemory_threshold = "jrockit.memory.classmemory.threshold";
//        - Action settings
    public static final String action_down_collect = "action.down.collect";
    public static final String action_down_syslog = "action.down.syslog";
    public static final String action_down_email = "action.down.email";
    /**
     * The general up/down run-command keys are parsed with GetParamFile( "" ), while the
     * per-category down run-command keys below use GetParamCmdFile( "" ).
     */
    public static final String action_down_runcommand = "action.down.runcommand";
    public static final String action_up_collect = "action.up.collect";
    public static final String action_up_syslog = "action.up.syslog";
    public static final String action_up_email = "action.up.email";
    public static final String action_up_runcommand = "action.up.runcommand";
    /**
     * One down run-command per monitored category (JVM, GC, heap group, non-heap group, vmsize,
     * thread, WebLogic), each parsed with GetParamCmdFile( "" ).
     */
    public static final String jvm_action_down_runcommand = "jvm.action.down.runcommand";
    public static final String gc_action_down_runcommand = "gc.action.down.runcommand";
    public static final String memory_heapgroup_action_down_runcommand = "memory.heapgroup.action.down.runcommand";
    public static final String memory_nonheapgroup_action_down_runcommand = "memory.nonheapgroup.action.down.runcommand";
    public static final String memory_vmsize_action_down_runcommand = "memory.vmsize.action.down.runcommand";
    public static final String thread_action_down_runcommand = "thread.action.down.runcommand";
    public static final String wl_action_down_runcommand = "wl.action.down.runcommand";
    public static final String auto_start = "auto.start";

    public int do_action = 1;
    public Integer measureFailFlag = 0;

    /**
     * Get file path about the monitoring file.
     */
    @Override
    protected String getPath( String path, int targetnum ) {
        // Builds the name from the directory and the JVM number, e.g. path
        // "/var/opt/HA/JVMSaver/tmp/" and targetnum 3 give "/var/opt/HA/JVMSaver/tmp/jvm.3.conf";
        // path must already end with a separator because none is inserted.
        file = path + "jvm." + Integer.toString( targetnum ) + ".conf";
        // Slot 0 of the shared message-argument array keeps the file name, so every later
        // setting_err_* message written by the parsers, which fill slots 1 and up, names the file
        // it came from.
        arg[ 0 ] = file;
        return file;
    }

    /**
     * Get all values of setting file and set it to each variables.
     */
    @Override
    protected Object[][] getParamDef() {

        // Rows are {key, parser}; jvm.servertype is listed ahead of jvm.port because
        // GetParamJVMPort reads the server type through getStringValue, and the threshold rows are
        // created with check switches read through getIntValue while this table is built.
        ArrayList<Object[]> array = new ArrayList<Object[]>();

        ////////////////////////////////////////////////////////////////
        // ２．共通値の設定
        ////////////////////////////////////////////////////////////////
        // 監視任意名定義
        // 監視名
        Object[][] def_params = {
            { monname,                      new GetParamStrValue() },
            // 監視対象ＪＶＭ個数定義ファイル定義で設定されたＪＶＭの監視に必要とされる情報を設定する
            { targetnum,                    new GetParamIntValueNoDef( 0, 24 ) },
            { jvm_name,                     new GetParamJVMName() },
            { jvm_servertype,               new GetParamJVMServerType() },
            { jvm_host,                     new GetParamJVMHostname() },
            { jvm_port,                     new GetParamJVMPort() },
            { jvm_user_id,                  new GetParamStrValue() },
            { jvm_user_passwd,              new GetParamStrValue() },
            { jvm_stdout,                   new GetParamStrValue2() },
            { jvm_stderr,                   new GetParamStrValue2() },
            { jvm_processname,              new GetParamStrValue() },
            { jvm_alias,                    new GetParamStrValue() },
            { jvmtype,                      new GetParamStrValue() },
            // - Threshold value checking
            { memory_heap_threshold,        new GetParamIntValue1( 80, 0, 100, getIntValue( memory_heap_check ) ) },
            { memory_nonheap_threshold,     new GetParamIntValue1( 80, 0, 100, getIntValue( memory_nonheap_check ) ) },
            { memory_codecash_threshold,    new GetParamIntValue( 0, 0, 100, getIntValue( memory_codecash_check ) ) },
            { memory_eden_threshold,        new GetParamIntValue( 0, 0, 100, getIntValue( memory_eden_check ) ) },
            { memory_survivor_threshold,    new GetParamIntValue( 0, 0, 100, getIntValue( memory_survivor_check ) ) },
            { memory_tenured_threshold,     new GetParamIntValue( 80, 0, 100, getIntValue( memory_tenured_check ) ) },
            { memory_perm_threshold,        new GetParamIntValue( 80, 0, 100, getIntValue( memory_perm_check ) ) },
            { memory_perm_ro_threshold,     new GetParamIntValue( 80, 0, 100, getIntValue( memory_perm_ro_check ) ) },
            { memory_perm_rw_threshold,     new GetParamIntValue( 80, 0, 100, getIntValue( memory_perm_rw_check ) ) },
            { memory_cheap_threshold,             new GetStaticIntValue( 0 ) },
            { memory_heap_maxsize,          new GetParamIntValue1( 0, 0, 100*1024, getIntValue( memory_heap_check ) ) },
            { memory_nonheap_maxsize,       new GetParamIntValue1( 0, 0, 100*1024, getIntValue( memory_nonheap_check ) ) },
            { memory_codecash_maxsize,      new GetParamIntValue1( 0, 0, 100*1024, getIntValue( memory_codecash_check ) ) },
            { memory_eden_maxsize,          new GetParamIntValue1( 0, 0, 100*1024, getIntValue( memory_eden_check ) ) },
            { memory_survivor_maxsize,      new GetParamIntValue1( 0, 0, 100*1024, getIntValue( memory_survivor_check ) ) },
            { memory_tenured_maxsize,       new GetParamIntValue1( 0, 0, 100*1024, getIntValue( memory_tenured_check ) ) },
            { memory_metaspace_maxsize,     new GetParamIntValue1( 0, 0, 100*1024, getIntValue( memory_metaspace_check ) ) },
            { memory_ccs_maxsize,           new GetParamIntValue1( 0, 0, 100*1024, getIntValue( memory_ccs_check ) ) },
            { memory_nonnmethods_maxsize,   new GetParamIntValue1( 0, 0, 100*1024, getIntValue( memory_nonnmethods_check ) ) },
            { memory_profilednmethods_maxsize,  new GetParamIntValue1( 0, 0, 100*1024, getIntValue( memory_profilednmethods_check ) ) },
            { memory_nonprofilednmethods_maxsize,   new GetParamIntValue1( 0, 0, 100*1024, getIntValue( memory_nonprofilednmethods_check ) ) },
            { memory_vmsize_threshold,      new GetStaticIntValue( 0 ) },
//            - Threshold value checking
            { thread_count_threshold,       new GetParamIntValue( 0, 0, 65535, getIntValue( thread_count_check ) ) },
//            - Threshold value checking
            { GC_time_threshold,            new GetParamIntValue( 0, 0, 3600*1000, getIntValue( gc_time_check ) ) },
            { GC_cont_threshold,            new GetParamIntValue( 1, 0, 65535, getIntValue( gc_cont_check ) ) },
//                - Action settings
            { action_down_collect,          new GetParamFile( "" ) },
            { action_down_syslog,           new GetStaticIntValue( 0 ) },
            { action_down_email,         new GetStaticIntValue( 0 ) },
            { action_down_runcommand,       new GetParamFile( "" ) },
            { action_up_collect,            new GetParamFile( "" ) },
            { action_up_syslog,             new GetStaticIntValue( 0 ) },
            { action_up_email,           new GetStaticIntValue( 0 ) },
            { action_up_runcommand,         new GetParamFile( "" ) },
            { auto_start,                 new GetStaticIntValue( 0 ) },

            { jvm_action_down_runcommand,   new GetParamCmdFile( "" ) },
            { gc_action_down_runcommand,    new GetParamCmdFile( "" ) },
            { memory_heapgroup_action_down_runcommand,      new GetParamCmdFile( "" ) },
            { memory_nonheapgroup_action_down_runcommand,   new GetParamCmdFile( "" ) },
            { memory_vmsize_action_down_runcommand,         new GetParamCmdFile( "" ) },
            { thread_action_down_runcommand,                new GetParamCmdFile( "" ) },
            { wl_action_down_runcommand,                    new GetParamCmdFile( "" ) }
        };
        // The fixed rows go in first; OS-specific rows are appended after them, so the common keys
        // keep their positions whatever the platform.
        array.addAll( Arrays.asList( def_params ) );

        // indexOf is case-sensitive, so the objects.* rows are added whenever the OS string lacks
        // the lowercase text "windows".
        if( JVMSaverMain.current_os.indexOf( "windows" ) < 0 ) {
            Object[][] def_params_linux = {
                { objects_output_count,         new GetStaticIntValue( 0 ) },
                { objects_signature,            new GetParamStrValue() },
                { objects_space_threshold,      new GetStaticIntValue( 0 ) }
            };
            array.addAll( Arrays.asList( def_params_linux ) );
        }

        // Copies the list into a plain Object[n][2] in list order, taking only the key and parser
        // columns of each row.
        Object[][] def_params_arr = new Object[array.size()][2];
        for( int i = 0; i < array.size(); i++ ) {
            def_params_arr[i][0] = array.get(i)[0];
            def_params_arr[i][1] = array.get(i)[1];
        }
        return def_params_arr;
    }

    /**
     * Set parameter definition for appended JVM.
     */
    @Override
    protected Object[][] getAppendedParamDef() {
        // Collects extra rows whose presence depends on the platform and on the configured server
        // type, rather than fixed rows.
        ArrayList<Object[]> array = new ArrayList<Object[]>();

        // On hosts whose OS string lacks "windows", six JRockit max-size rows are added, each with
        // GetStaticIntValue( -1 ).
        if( JVMSaverMain.current_os.indexOf( "windows" ) < 0 ) {
            Object[][] jrockit = {
                { jrockit_memory_nursery_maxsize,           new GetStaticIntValue( -1 ) },
                { jrockit_memory_oldspace_maxsize,          new GetStaticIntValue( -1 ) },
                { jrockit_memory_classmemory_maxsize,       new GetStaticIntValue( -1 ) },
                { jrockit_memory_classblockmemory_maxsize,  new GetStaticIntValue( -1 ) },
                { jrockit_memory_nonheap_maxsize,           new GetStaticIntValue( -1 ) },
                { jrockit_memory_heap_maxsize,              new GetStaticIntValue( -1 ) }
            };
            array.addAll( Arrays.asList( jrockit ) );
        }

        // Reads the raw text from the inherited param field rather than a parsed value;
        // equalsIgnoreCase means "WebLogic" or "WEBLOGIC" also adds the WebLogic rows.
        String type = param.getProperty( "jvm.servertype" );
        if( "weblogic".equalsIgnoreCase(type) ) {
            Object[][] wl = {
                { jrockit_memory_nursery_threshold,         new GetParamIntValue1( 80, 0, 100, getIntValue( jrockit_memory_nursery_check ) ) },
                { jrockit_memory_oldspace_threshold,        new GetParamIntValue1( 80, 0, 100, getIntValue( jrockit_memory_oldspace_check ) ) },
                { jrockit_memory_classmemory_threshold,     new GetParamIntValue1( 0, 0, 100, getIntValue( jrockit_memory_classmemory_check ) ) },
                { wl_work_manager,              new GetParamWorkManager( getIntValue( wl_wm_check ) ) },
                { wl_wm_pending_requests_threshold,     new GetParamIntValue( 0, 0, 65535, getIntValue( wl_wm_pending_requests_chkthreshold ) ) },
                { wl_wm_pending_requests_avg_threshold, new GetParamIntValue( 0, 0, 65535, getIntValue( wl_wm_pending_requests_avg_chkthreshold ) ) },
                { wl_wm_pending_requests_increment,     new GetParamIntValue( 80, 0, 1024, getIntValue( wl_wm_pending_requests_chkincrement ) ) },
                { wl_tp_pending_requests_threshold,     new GetParamIntValue( 0, 0, 65535, getIntValue( wl_tp_pending_requests_chkthreshold ) ) },
                { wl_tp_pending_requests_avg_threshold, new GetParamIntValue( 0, 0, 65535, getIntValue( wl_tp_pending_requests_avg_chkthreshold ) ) },
                { wl_tp_pending_requests_increment,     new GetParamIntValue( 80, 0, 1024, getIntValue( wl_tp_pending_requests_chkincrement ) ) },
                { wl_tp_throughput_threshold,           new GetParamIntValue( 0, 0, 65535, getIntValue( wl_tp_throughput_chkthreshold ) ) },
                { wl_tp_throughput_avg_threshold,       new GetParamIntValue( 0, 0, 65535, getIntValue( wl_tp_throughput_avg_chkthreshold ) ) },
                { wl_tp_throughput_increment,           new GetParamIntValue( 80, 0, 1024, getIntValue( wl_tp_throughput_chkincrement ) ) },

                { wl_action_up_runcmd_average,          new GetParamFile( "" ) },
                { wl_action_down_runcmd_average,        new GetParamFile( "" ) }
            };
            // The WebLogic block: JRockit pool thresholds are percentages with defaults 80, 80 and
            // 0; queue and throughput thresholds accept 0..65535 and increments 0..1024 with
            // default 80, each gated by its matching chk switch, and the work-manager list by
            // wl.wm.check.
            array.addAll( Arrays.asList( wl ) );
        }
        // Both blocks were skipped, which happens on a Windows host whose server type is not
        // weblogic; the method then returns null instead of an empty array.
        if( array.size() == 0 ) {
            return null;
        }

        // From this line the name param refers to this local array, hiding the inherited param
        // field that the server-type lookup above read.
        Object[][] param = new Object[array.size()][2];
        for( int i = 0; i < array.size(); i++ ) {
            param[i][0] = array.get(i)[0];
            param[i][1] = array.get(i)[1];
        }
        return param;

    }

    /**
     * Set parameter definition of {setting_item}.check.
     */
    @Override
    protected Object[][] getCheckParamf() {
        // Defines the 0/1 switches that gate the thresholds in the other two tables; each
        // GetParamIntValue( d, 0, 1 ) row allows only 0 or 1 with default d.
        ArrayList<Object[]> array = new ArrayList<Object[]>();

        Object[][] def_params = {
            // - Monitoring configuration file
            { memory_heapgroup_check,         new GetParamIntValue( 1, 0, 1 ) },
            { memory_heapgroup_maxcheck,      new GetParamIntValue( 0, 0, 1 ) },
            { memory_nonheapgroup_check,      new GetParamIntValue( 1, 0, 1 ) },
            { memory_nonheapgroup_maxcheck,   new GetParamIntValue( 0, 0, 1 ) },
            { memory_heap_check,              new GetParamIntValue( 1, 0, 1 ) },
            { memory_nonheap_check,           new GetParamIntValue( 1, 0, 1 ) },
            { memory_codecash_check,          new GetParamIntValue( 0, 0, 1 ) },
            { memory_eden_check,              new GetParamIntValue( 0, 0, 1 ) },
            { memory_survivor_check,          new GetParamIntValue( 0, 0, 1 ) },
            { memory_tenured_check,           new GetParamIntValue( 1, 0, 1 ) },
            { memory_perm_check,              new GetParamIntValue( 1, 0, 1 ) },
            { memory_perm_ro_check,           new GetParamIntValue( 1, 0, 1 ) },
            { memory_perm_rw_check,           new GetParamIntValue( 1, 0, 1 ) },
            { memory_metaspace_check,         new GetParamIntValue( 0, 0, 1 ) },
            { memory_ccs_check,               new GetParamIntValue( 0, 0, 1 ) },
            { memory_nonnmethods_check,       new GetParamIntValue( 0, 0, 1 ) },
            { memory_profilednmethods_check,  new GetParamIntValue( 0, 0, 1 ) },
            { memory_nonprofilednmethods_check,   new GetParamIntValue( 0, 0, 1 ) },
            { memory_vmsize_check,            new GetStaticIntValue( 0 ) },
            { thread_count_check,             new GetParamIntValue( 0, 0, 1 ) },
            { thread_dl_check,             new GetParamIntValue( 0, 0, 1 ) },
            { gc_time_check,                  new GetParamIntValue( 0, 0, 1 ) },
            { gc_cont_check,                  new GetParamIntValue( 1, 0, 1 ) },
        };
        // By default the heap and non-heap groups, heap, non-heap, tenured, the perm pools and
        // gc.cont are on (1); code cache, eden, survivor, metaspace, CCS, the code heaps, threads
        // and gc.time are off, and memory.vmsize.check uses GetStaticIntValue( 0 ).
        array.addAll( Arrays.asList( def_params ) );

            // WebLogic
        Object[][] def_params_wl = {
            { wl_wm_check,                      new GetParamIntValue( 0, 0, 1 ) },
            { wl_wm_pending_requests_chkthreshold,new GetParamIntValue( 0, 0, 1 ) },
            { wl_wm_pending_requests_chkincrement, new GetParamIntValue( 1, 0, 1 ) },
            { wl_wm_pending_requests_avg_chkthreshold,new GetParamIntValue( 0, 0, 1 ) },

            { wl_tp_check,                      new GetParamIntValue( 1, 0, 1 ) },
            { wl_tp_pending_requests_chkthreshold,new GetParamIntValue( 0, 0, 1 ) },
            { wl_tp_pending_requests_chkincrement, new GetParamIntValue( 1, 0, 1 ) },
            { wl_tp_pending_requests_avg_chkthreshold,new GetParamIntValue( 0, 0, 1 ) },
            { wl_tp_throughput_chkthreshold,    new GetParamIntValue( 0, 0, 1 ) },
            { wl_tp_throughput_chkincrement,    new GetParamIntValue( 1, 0, 1 ) },
            { wl_tp_throughput_avg_chkthreshold, new GetParamIntValue( 0, 0, 1 ) },

        };
        // The WebLogic switches are registered for every server type; wl.wm.check defaults to 0
        // and wl.tp.check to 1, and each increment switch defaults to 1.
        array.addAll( Arrays.asList( def_params_wl ) );

        // The JRockit switches are read from the file, default 1, only when the OS string lacks
        // "windows"; otherwise they are registered with GetStaticIntValue( 0 ).
        if( JVMSaverMain.current_os.indexOf( "windows" ) < 0 ) {
            // JRockit settings
            Object[][] def_params_jrockit = {
                { jrockit_memory_nursery_check,          new GetParamIntValue( 1, 0, 1 ) },
                { jrockit_memory_oldspace_check,         new GetParamIntValue( 1, 0, 1 ) },
                { jrockit_memory_classmemory_check,      new GetParamIntValue( 1, 0, 1 ) }
            };
            array.addAll( Arrays.asList( def_params_jrockit ) );
        } else {
            // JRockit settings
            Object[][] def_params_jrockit = {
                { jrockit_memory_nursery_check,          new GetStaticIntValue( 0 ) },
                { jrockit_memory_oldspace_check,         new GetStaticIntValue( 0 ) },
                { jrockit_memory_classmemory_check,      new GetStaticIntValue( 0 ) }
            };
            array.addAll( Arrays.asList( def_params_jrockit ) );
        }
            
        if( array.size() == 0 ) {
            return null;
        }

        // Same list-to-array copy as in getParamDef, preserving row order.
        Object[][] param = new Object[array.size()][2];
        for( int i = 0; i < array.size(); i++ ) {
            param[i][0] = array.get(i)[0];
            param[i][1] = array.get(i)[1];
        }
        return param;

    }

    /**
     * class to get parameters with check non-defaul values
     */
    protected class GetParamIntValueNoDef implements IGetParamValue {

        /**
         * min and max are inclusive bounds, so with ( 0, 24 ) both 0 and 24 are accepted.
         */
        private int min;
        private int max;
        /**
         * Starts as do_montr, so an instance built with the two-argument constructor always
         * parses; only the three-argument constructor can switch it off.
         */
        private int flag = do_montr;

        /**
         * constructor
         */
        protected GetParamIntValueNoDef( int minValue, int maxValue ) {
            min = minValue;
            max = maxValue;
        }

        /**
         * constructor
         */
        protected GetParamIntValueNoDef( int minValue, int maxValue, int flagValue ) {
            min = minValue;
            max = maxValue;
            flag = flagValue;
        }

        /**
         * Get integer value in the range, or -1 when it is invalid.
         */
        @Override
        public String getvalue( String name, String value ) {
            // A switch other than do_montr short-circuits to not_montr ("0") without inspecting
            // the value.
            if( flag != do_montr ) return not_montr;
            int iv;
            try {
                // Integer.parseInt throws NumberFormatException for null, "" or "abc", all caught
                // here and turned into "-1"; no message is logged and no default is used.
                iv = Integer.parseInt( value );
            } catch ( Throwable e ) {
                return Integer.toString(-1);
            }
            // With ( 0, 24 ), "25" or "-3" give "-1" rather than being clamped.
            if( iv < min || iv > max ) {
                return Integer.toString(-1);
            }
            // Re-rendering from the int normalises the text, e.g. "007" is stored as "7" and "+5"
            // as "5".
            return Integer.toString( iv );
        }
    }

    /**
     * Class to get an integer.
     * When value is empty or out of range, return default value without logging.
     */
    protected class GetParamIntValue2 implements IGetParamValue {

        /**
         * def is returned for every rejected input; min and max are inclusive bounds.
         */
        private int def;
        private int min;
        private int max;
        private int flag = do_montr;

        /**
         * constructor
         */
        protected GetParamIntValue2( int defaultValue, int minValue, int maxValue ) {
            def = defaultValue;
            min = minValue;
            max = maxValue;
        }

        /**
         * constructor (flagValue is not used)
         */
        protected GetParamIntValue2( int defaultValue, int minValue, int maxValue, int flagValue ) {
            def = defaultValue;
            min = minValue;
            max = maxValue;
        }

        /**
         * Example with ( 5, 0, 10 ): "" gives "5", "x" gives "5", "11" gives "5" and "3" gives
         * "3"; every fallback goes through getDefaultValue.
         */
        @Override
        public String getvalue( String name, String value ) {
            if( flag != do_montr ) return not_montr;
            if( value == null || value.length() == 0 ) {
                return getDefaultValue( name );
            }
            int iv;
            try {
                iv = Integer.parseInt( value );
            } catch ( Throwable e ) {
                return getDefaultValue( name );
            }
            if( iv < min || iv > max ) {
                return getDefaultValue( name );
            }
            return Integer.toString( iv );
        }

        /**
         * Ignores name and returns def as decimal text.
         */
        private String getDefaultValue( String name ) {
            return Integer.toString( def );
        }
    }

    /**
     * Class to get parameter initial information basically.
     */
    protected class GetParamJVMName implements IGetParamValue {
        /**
         * Check whether monitored JVM name is defined.
         * throw SettingException,when it is not defined.
         */
        @Override
        public String getvalue( String name, String value ) throws SettingException {
            // Only null or zero-length text is rejected, here after logging setting_err_002 with
            // the key in slot 1 and "" in slot 2; any other text, spaces included, is returned
            // unchanged.
            if( value == null || value.length() == 0 ) {
                arg[1] = name;
                arg[2] = "";
                JVMSaverLogger.writeJVMSaverLog( "setting_err_002", arg );
                throw new SettingException( "error: " + name + " must define" );
            }
            return value;
        }
    }

    /**
     * Class to get JVM server types to monitor
     */
    protected class GetParamJVMServerType implements IGetParamValue {
        /**
         * Chech JVM server types of monitored JVMs.
         * throw SettingException,when it is defined as excepted value.
         * Expected value is sun | weblogic | webotx | local.
         */
        @Override
        public String getvalue( String name, String value ) throws SettingException {
            // A missing server type is fatal: setting_err_002 is logged and loading stops with a
            // SettingException.
            if( value == null || value.length() == 0 ) {
                arg[1] = name;
                arg[2] = "";
                JVMSaverLogger.writeJVMSaverLog( "setting_err_002", arg );
                throw new SettingException( "error: jvm.servertype must define" );
            }
            
            // Matches are case-insensitive and the value is returned as written, e.g. "WebLogic"
            // stays "WebLogic"; consumers such as setMonitorFlag and getAppendedParamDef therefore
            // compare with equalsIgnoreCase.
            if( value.compareToIgnoreCase("sun") == 0 ) {
                return value;
            }

            if( value.compareToIgnoreCase("weblogic") == 0 ) {
                return value;
            }

            if( value.compareToIgnoreCase("webotx") == 0 ) {
                return value;
            }
                                                                                                                    
            if( value.compareToIgnoreCase("local") == 0 ) {
                return value;
            }

            // For setting_err_003 slot 2 holds the rejected text and slot 3 the list of accepted
            // values.
            arg[1] = name;
            arg[ 2 ] = value;
            arg[ 3 ] = "sun,weblogic,webotx,local";
            JVMSaverLogger.writeJVMSaverLog( "setting_err_003", arg );
            throw new SettingException( "error: jvm.servertype must be 'sun' or 'weblogic' or 'webotx' or 'local'" );
        }
    }

    /**
     * Class to get JVM host-name to monitor
     */
    protected class GetParamJVMHostname implements IGetParamValue {
        /**
         * Get JVM host-name.
         * Currently, nothing is checked.
         */
        @Override
        public String getvalue( String name, String value ) throws SettingException {
            // The result is the same for every input, including a null or empty value.
            return "localhost";
        }
    }

    /**
     * Class to get JVM port of JVM to monitor.
     */
    protected class GetParamJVMPort implements IGetParamValue {
        /**
         * Check port number of JVM to monitor.
         * throw SettingException,when it is defined as excepted value.
         * Expected value is 0 < port <= 65535.
         */
        @Override
        public String getvalue( String name, String value ) throws SettingException {
           
            // Depends on jvm.servertype having been stored before this key is parsed; for a
            // "local" server the port is stored as "" and the value is never examined.
            if(getStringValue( "jvm.servertype" ).compareToIgnoreCase("local") == 0) {
                return "";
            }
            else if( value == null || value.length() == 0 ) {
                arg[1] = name;
                arg[2] = "";
                JVMSaverLogger.writeJVMSaverLog( "setting_err_002", arg );
                throw new SettingException( "error: jvm.port must define" );
            }
            // A non-numeric port such as "80a" logs setting_err_004 with the raw text and rethrows
            // the parse failure wrapped in a SettingException.
            int iv = 0;
            try {
                iv = Integer.parseInt( value );
            } catch ( Throwable e ) {
                arg[1] = name;
                arg[2] = value;
                JVMSaverLogger.writeJVMSaverLog( "setting_err_004", arg );
                throw new SettingException( e );
            }
            // Accepts 1..65535: "0" or "70000" log setting_err_001 with the bounds 1 and 65535 in
            // slots 3 and 4, while "8080" is returned as the original string.
            if( iv <= 0 || iv > 65535 ) {
                arg[1] = name;
                arg[2] = value;
                arg[3] = "1";
                arg[4] = "65535";
                JVMSaverLogger.writeJVMSaverLog( "setting_err_001", arg );
                throw new SettingException( "error: jvm.port is out of range(1\uff5e65535) ["
                    + value + "]" );
            }
            return value;
        }
    }

    /**
     * Class to get an integer.
     *
     * When value is empty, invalid or out of range, log it and return defalt value.
     * Throw no exception.
     */
    protected class GetParamIntValue1 implements IGetParamValue {
        
        /**
         * def replaces any rejected input; min and max are inclusive bounds.
         */
        private int def;
        private int min;
        private int max;
        /**
         * Defaults to do_montr; the four-argument constructor overwrites it with the caller's
         * switch.
         */
        private int flag = do_montr;

        /**
         * constructor
         */
        protected GetParamIntValue1( int defaultValue, int minValue, int maxValue ) {
            def = defaultValue;
            min = minValue;
            max = maxValue;
        }

        /**
         * constructor
         */
        protected GetParamIntValue1( int defaultValue, int minValue, int maxValue, int flagValue ) {
            def = defaultValue;
            min = minValue;
            max = maxValue;
            // Callers pass a switch read with getIntValue, e.g. memory.heap.check, so the
            // threshold is parsed only when that switch equals do_montr.
            flag = flagValue;
        }

        /**
         * Get integer value
         * When value is empty, invalid or out of range, log it and return defalt value.
         * Throw no exception.
         */
        @Override
        public String getvalue( String name, String value ) {
            // A disabled threshold is stored as not_montr ("0") and no message is written,
            // whatever the file says.
            if( flag != do_montr ) return not_montr;
            // Every rejection logs setting_err_101 with key, raw text, min, max and default in
            // slots 1 to 5; e.g. with ( 80, 0, 100, 1 ) an empty value is logged and "80" is
            // stored.
            if( value == null || value.length() == 0 ) {
                // 値が存在しない場合
                arg[1] = name;
                arg[2] = value;
                arg[3] = Long.toString( min );
                arg[4] = Long.toString( max );
                arg[5] = Long.toString( def );
                JVMSaverLogger.writeJVMSaverLog( "setting_err_101", arg );
                return Integer.toString( def );
            }
            // Non-numeric text such as "eighty" takes this path and also yields "80" in the
            // example above.
            int iv = 0;
            try {
                iv = Integer.parseInt( value );
            } catch ( Throwable e ) {
                // 値の変換に失敗した場合
                arg[1] = name;
                arg[2] = value;
                arg[3] = Long.toString( min );
                arg[4] = Long.toString( max );
                arg[5] = Long.toString( def );
                JVMSaverLogger.writeJVMSaverLog( "setting_err_101", arg );
                return Integer.toString( def );
            }
            // Out-of-range values are replaced, not clamped: "150" with max 100 logs and stores
            // "80", whereas "95" is stored as "95".
            if( iv < min || iv > max ) {
                // 範囲外の場合
                arg[1] = name;
                arg[2] = value;
                arg[3] = Long.toString( min );
                arg[4] = Long.toString( max );
                arg[5] = Long.toString( def );
                JVMSaverLogger.writeJVMSaverLog( "setting_err_101", arg );
                return Integer.toString( def );
            }
            return Integer.toString( iv );
        }
    }

    /**
     * Class to read a value for WebLogic.
     *
     * When value does not match the format, return default value.
     * Throw no exception.
     *
     * format: wm1[,wm2[...,wmN]][;(wmM1[,wmM2[...,wmMK]])]
     */
    protected class GetParamWorkManager extends GetParamStrValue2 {

        /**
         * This class keeps its own switch; the parent's parsing runs only after the switch check
         * passes.
         */
        private int flag = do_montr;

        /**
         * constructor
         */
        protected GetParamWorkManager() {
            // With no switch argument the flag stays do_montr, so the value is always validated.
            super();
        }

        protected GetParamWorkManager( int flagValue ) {
            super();
            flag = flagValue;
        }

        /**
         * Get value for WebLogic.
         * When value does not match the format, return default value.
         * Throw no exception.
         *
         * format: wm1[,wm2[...,wmN]][;(wmM1[,wmM2[...,wmMK]])]
         */
        @Override
        public String getvalue( String name, String value ) {

            // A disabled work-manager list becomes "" rather than not_montr.
            if( flag != do_montr ) return "";
            // val is the parent's result; the pattern is tested against it, while the error
            // message below records the raw value.
            String val = super.getvalue( name, value );
            // check syntax
            String p1 = "(\\s*[^,;\\[\\]\\s]+\\s*)";
            // p1 is one name: a run of characters other than comma, semicolon, square brackets or
            // whitespace, with optional spaces around it; p2 is any number of commas, each
            // optionally followed by a name, so empty items such as "a,,b" pass.
            String p2 = "(\\s*(," + p1 + "?)?)*";
            // p3 is an optional literal bracket list such as "[x,y]", whose first name may be
            // omitted.
            String p3 = "(\\[" + p1 + "?" + p2 + "\\])?";
            // p4 is one entry: a name with an optional bracket list, e.g. "wm1[x,y]".
            String p4 = "(" + p1 + p3 + ")";
            // p5 is any number of semicolons, each optionally followed by another entry, so
            // "wm1;;wm2" and a trailing ";" both pass.
            String p5 = "(\\s*(;" + p4 + "?)?)*";
            // The whole value is an optional first entry followed by p5, so the empty string
            // matches; top-level entries are separated only by ";", which makes "wm1;wm2[a,b]"
            // valid but "wm1,wm2" or "wm1 wm2" invalid.
            String p6 = p4 + "?" + p5;
            String pattern = p6;

            // remove escaped delimiters
            String tmpVal = val.replaceAll( "\\\\[\\[|\\]|,|;]", "" );

            // The backslash-escaped delimiters were removed only from the copy being tested, e.g.
            // "a\;b" is tested as "ab" but returned as "a\;b".
            Pattern p = Pattern.compile( pattern );
            Matcher m = p.matcher( tmpVal );
            // matches() requires the pattern to cover the entire string, so any trailing unmatched
            // character sends the value to the error branch.
            if( m.matches() ) {
                // ok
                return val;
            }
            // error
            arg[1] = name;
            // setting_err_103 receives the raw value in slot 2 and the replacement in slot 3; the
            // same def text is then stored.
            arg[2] = value;
            arg[3] = def;
            JVMSaverLogger.writeJVMSaverLog( "setting_err_103", arg );
            return def;
        }
    }


    //GC時間を監視するかのフラグ
    public boolean blnGCMeasure = false;
    //キューの監視をするかのフラグ
    public boolean blnQueueMeasure = false;
    //オブジェクトの監視をするかのフラグ
    public boolean blnObjectMeasure = false;
    //ランタイムの監視をするかのフラグ
    public boolean blnRuntimeMeasure = false;
    //スレッドの監視をするかのフラグ
    public boolean blnThreadMeasure = false;
    //メモリの監視をするかのフラグ
    public boolean blnMemoryMeasure = false;
        //最終ランタイム監視時刻
    public long runtimeResouceStartTime = 0;
    // ランタイムの最終監視時刻
    public long lastRuntimeResouceStartTime = 0;
    // 接続状態
    public int connectionFlag = 1;
    //ランタイム通知同期の為のオブジェクト
    public Object notifyObj = new Object();


    // GC時間監視有無フラグの設定
    private boolean getGCFlag() {
        // GC monitoring is on when either gc.time.check or gc.cont.check is non-zero; with the
        // defaults 0 and 1 it is on unless gc.cont.check is set to 0.
        long gc_time_check = getLongValue( JVMSaverSetting.gc_time_check );
        long gc_cont_check = getLongValue( JVMSaverSetting.gc_cont_check );

        if( gc_time_check == 0 && gc_cont_check == 0 ) {
            // GC時間監視有無フラグをOFFにする。
            return false;
        } else {
            // GC時間監視有無フラグをONにする。
            return true;
        }
    }

    // キュー監視有無フラグの設定
    private boolean getWebLogicQueueFlag() {
        // Queue monitoring is on when either WebLogic switch is non-zero; with the defaults 0 and
        // 1 it is on unless wl.tp.check is set to 0.
        int wl_wm_check = getIntValue( JVMSaverSetting.wl_wm_check );
        int wl_tp_check = getIntValue( JVMSaverSetting.wl_tp_check );

        if( wl_wm_check == 0 && wl_tp_check == 0 ) {
            // キュー監視フラグをOFFにする。
            return false;
        } else {
            // キュー監視フラグをONにする。
            return true;
        }
    }

    // オブジェクト監視有無フラグの設定
    private boolean getObjectFlag() {
        // オブジェクト監視フラグをOFFにする。
        return false;
    }

    // ランタイム監視有無フラグの設定
    private boolean getRuntimeFlag() {
        // ランタイム監視フラグをOFFにする。
        return false;
    }

    // スレッド監視有無フラグの設定
    private boolean getThreadFlag() {
        // Only thread.count.check decides thread monitoring; with its default of 0 it stays off.
        int thread_count_check = getIntValue( JVMSaverSetting.thread_count_check );

        if( thread_count_check == 0 ) {
            // スレッド監視フラグをOFFにする。
            return false;
        } else {
            // スレッド監視フラグをONにする。
            return true;
        }
    }

    // メモリ監視フラグの設定
    private boolean getMemoryFlag() {

        // The plain check switches and the maxcheck switches are both read, but which pair counts
        // depends on jvmtype below.
        int memory_heapgroup_check      = getIntValue( JVMSaverSetting.memory_heapgroup_check );
        int memory_heapgroup_maxcheck   = getIntValue( JVMSaverSetting.memory_heapgroup_maxcheck );

        int memory_nonheapgroup_check      = getIntValue( JVMSaverSetting.memory_nonheapgroup_check );
        int memory_nonheapgroup_maxcheck   = getIntValue( JVMSaverSetting.memory_nonheapgroup_maxcheck );

        // Example: jvmtype "Oracle Java(usage monitoring)" with both maxcheck switches 0 returns
        // false even if the plain checks are 1; any other jvmtype is judged only by the plain
        // check switches.
        String type = getStringValue( jvmtype );
        if( JVM_TYPE_SUN_MAXSIZE.equalsIgnoreCase( type )
            && memory_heapgroup_maxcheck == 0
            && memory_nonheapgroup_maxcheck == 0 ) {
            return false;
        }
        else if( !JVM_TYPE_SUN_MAXSIZE.equalsIgnoreCase( type )
            && memory_heapgroup_check == 0
            && memory_nonheapgroup_check == 0 ) {
            return false;
        } else {
            // memoryParam is rebuilt only on this path, so when memory monitoring is off it keeps
            // whatever it held before, null on a fresh instance.
            memoryParam = getMemoryMonitorParam();
            return true;
        }
    }

    // 監視フラグをセットする
    public void setMonitorFlag() {

        // GC時間監視フラグをセットする。
        blnGCMeasure = getGCFlag();

        // WL監視フラグをセットする。
        if( JVM_SERVERTYPE_WEBLOGIC.equalsIgnoreCase( getStringValue( jvm_servertype ) ) ) {
            // Only a WebLogic server type, compared case-insensitively, assigns blnQueueMeasure;
            // for other types it keeps its earlier value, false on a fresh instance. The whole
            // method reads stored values, so it is meant to run after the settings are loaded.
            blnQueueMeasure = getWebLogicQueueFlag();
        }

        // ランタイム監視フラグをセットする。
        blnRuntimeMeasure = getRuntimeFlag();

        // スレッド監視フラグをセットする。
        blnThreadMeasure = getThreadFlag();

        // メモリ監視フラグをセットする。
        blnMemoryMeasure = getMemoryFlag();

    }

    /**
     * Rows of {memory pool name, int limit}, filled by getMemoryMonitorParam when getMemoryFlag
     * returns true.
     */
    public Object[][] memoryParam;

    /**
     * Maps each JVM memory pool name to the configured limit that applies to it, in one of two
     * modes chosen by jvmtype.
     */
    private Object[][] getMemoryMonitorParam() {

        // Collected in a list first because the JRockit rows are appended only for that JVM type.
        ArrayList<Object[]> array = new ArrayList<Object[]>();
        String type = getStringValue( jvmtype );
        // Max-size mode: several pool names share one setting because different garbage collectors
        // name the same generation differently (e.g. "PS Eden Space", "G1 Eden Space"); the Perm
        // Gen rows are fixed at 0 in this mode.
        if( JVM_TYPE_SUN_MAXSIZE.equalsIgnoreCase( type ) ) {
            Object[][] sun = {
                { "HEAP",                       getIntValue( memory_heap_maxsize ) },
                { "NON_HEAP",                   getIntValue( memory_nonheap_maxsize ) },
                { "Code Cache",                 getIntValue( memory_codecash_maxsize ) },
                { "CodeCache",                  getIntValue( memory_codecash_maxsize ) },
                { "Eden Space",                 getIntValue( memory_eden_maxsize ) },
                { "PS Eden Space",              getIntValue( memory_eden_maxsize ) },
                { "Par Eden Space",             getIntValue( memory_eden_maxsize ) },
                { "G1 Eden Space",              getIntValue( memory_eden_maxsize ) },
                { "G1 Eden",                    getIntValue( memory_eden_maxsize ) },
                { "Survivor Space",             getIntValue( memory_survivor_maxsize ) },
                { "PS Survivor Space",          getIntValue( memory_survivor_maxsize ) },
                { "Par Survivor Space",         getIntValue( memory_survivor_maxsize ) },
                { "G1 Survivor Space",          getIntValue( memory_survivor_maxsize ) },
                { "G1 Survivor",                getIntValue( memory_survivor_maxsize ) },
                { "Tenured Gen",                getIntValue( memory_tenured_maxsize ) },
                { "PS Old Gen",                 getIntValue( memory_tenured_maxsize ) },
                { "CMS Old Gen",                getIntValue( memory_tenured_maxsize ) },
                { "G1 Old Gen",                 getIntValue( memory_tenured_maxsize ) },
                { "Metaspace",                  getIntValue( memory_metaspace_maxsize ) },
                { "Perm Gen",                   0 },
                { "PS Perm Gen",                0 },
                { "CMS Perm Gen",               0 },
                { "G1 Perm Gen",                0 },
                { "Perm Gen [shared-ro]",       0 },
                { "Perm Gen [shared-rw]",       0 },
                { "Compressed Class Space",     getIntValue( memory_ccs_maxsize ) },
                { "CodeHeap 'non-nmethods'",    getIntValue( memory_nonnmethods_maxsize ) },
                { "CodeHeap 'profiled nmethods'", getIntValue( memory_profilednmethods_maxsize ) },
                { "CodeHeap 'non-profiled nmethods'", getIntValue( memory_nonprofilednmethods_maxsize ) }
            };
            array.addAll( Arrays.asList( sun ) );
        } else {
            // Percentage mode: the same pool names take the threshold settings instead, the Perm
            // Gen rows use the perm thresholds, and the Metaspace, Compressed Class Space and
            // CodeHeap rows are fixed at 0.
            Object[][] sun = {
                { "HEAP",                       getIntValue( memory_heap_threshold ) },
                { "NON_HEAP",                   getIntValue( memory_nonheap_threshold ) },
                { "Code Cache",                 getIntValue( memory_codecash_threshold ) },
                { "CodeCache",                  getIntValue( memory_codecash_threshold ) },
                { "Eden Space",                 getIntValue( memory_eden_threshold ) },
                { "PS Eden Space",              getIntValue( memory_eden_threshold ) },
                { "Par Eden Space",             getIntValue( memory_eden_threshold ) },
                { "G1 Eden Space",              getIntValue( memory_eden_threshold ) },
                { "G1 Eden",                    getIntValue( memory_eden_threshold ) },
                { "Survivor Space",             getIntValue( memory_survivor_threshold ) },
                { "PS Survivor Space",          getIntValue( memory_survivor_threshold ) },
                { "Par Survivor Space",         getIntValue( memory_survivor_threshold ) },
                { "G1 Survivor Space",          getIntValue( memory_survivor_threshold ) },
                { "G1 Survivor",                getIntValue( memory_survivor_threshold ) },
                { "Tenured Gen",                getIntValue( memory_tenured_threshold ) },
                { "PS Old Gen",                 getIntValue( memory_tenured_threshold ) },
                { "CMS Old Gen",                getIntValue( memory_tenured_threshold ) },
                { "G1 Old Gen",                 getIntValue( memory_tenured_threshold ) },
                { "Perm Gen",                   getIntValue( memory_perm_threshold )    },
                { "PS Perm Gen",                getIntValue( memory_perm_threshold )    },
                { "CMS Perm Gen",               getIntValue( memory_perm_threshold )    },
                { "G1 Perm Gen",                getIntValue( memory_perm_threshold )    },
                { "Perm Gen [shared-ro]",       getIntValue( memory_perm_ro_threshold ) },
                { "Perm Gen [shared-rw]",       getIntValue( memory_perm_rw_threshold ) },
                { "Metaspace",                  0 },
                { "Compressed Class Space",     0 },
                { "CodeHeap 'non-nmethods'",    0 },
                { "CodeHeap 'profiled nmethods'", 0 },
                { "CodeHeap 'non-profiled nmethods'", 0 }
            };
            array.addAll( Arrays.asList( sun ) );
            // For JRockit five more rows are appended; "Heap" reuses memory.heap.threshold and is
            // a separate key from "HEAP" because the names differ in case, and "ClassBlock Memory"
            // is fixed at 0.
            if( JVM_TYPE_JROCKIT.equalsIgnoreCase(type) ) {
                Object[][] jrockit = {
                    { "Class Memory",               getIntValue( jrockit_memory_classmemory_threshold ) },
                    { "Old Space",                  getIntValue( jrockit_memory_oldspace_threshold ) },
                    { "Nursery",                    getIntValue( jrockit_memory_nursery_threshold ) },
                    { "Heap",                       getIntValue( memory_heap_threshold ) },
                    { "ClassBlock Memory",          0 }
                };
                array.addAll( Arrays.asList( jrockit ) );
            }

        }

        // Copies the list into a plain two-column array in the order the rows were added.
        Object[][] ths = new Object[array.size()][2];
        for( int i = 0; i < array.size(); i++ ) {
            ths[i][0] = array.get(i)[0];
            ths[i][1] = array.get(i)[1];
        }
        return ths;
    }

    // WL
    public static final String JVM_SERVERTYPE_WEBLOGIC = "weblogic";
    // SUN
    public static final String JVM_SERVERTYPE_SUN = "sun";
    // WebOTX
    public static final String JVM_SERVERTYPE_WEBOTX = "webotx";
    // Local
    public static final String JVM_SERVERTYPE_LOCAL = "local";
    // Sun Maxsize checking
    public static final String JVM_TYPE_SUN_MAXSIZE = "Oracle Java(usage monitoring)";
    // JRockit
    public static final String JVM_TYPE_JROCKIT = "Oracle JRockit";


    // - Monitoring configuration file
            public static final String memory_heapgroup_check = "memory.heapgroup.check";
            /**
             * The maxcheck switches decide memory monitoring only when jvmtype is
             * JVM_TYPE_SUN_MAXSIZE; for other types getMemoryFlag consults the plain group check
             * switches.
             */
            public static final String memory_heapgroup_maxcheck = "memory.heapgroup.maxcheck";
            public static final String memory_nonheapgroup_check = "memory.nonheapgroup.check";
            public static final String memory_nonheapgroup_maxcheck = "memory.nonheapgroup.maxcheck";
            public static final String memory_heap_check = "memory.heap.check";
            public static final String memory_nonheap_check = "memory.nonheap.check";
            public static final String memory_codecash_check = "memory.codecash.check";
            public static final String memory_eden_check = "memory.eden.check";
            public static final String memory_survivor_check = "memory.survivor.check";
            public static final String memory_tenured_check = "memory.tenured.check";
            public static final String memory_perm_check = "memory.perm.check";
            public static final String memory_perm_ro_check = "memory.perm.ro.check";
            public static final String memory_perm_rw_check = "memory.perm.rw.check";
            public static final String memory_metaspace_check = "memory.metaspace.check";
            public static final String memory_ccs_check = "memory.ccs.check";
            public static final String memory_nonnmethods_check = "memory.nonnmethods.check";
            public static final String memory_profilednmethods_check = "memory.profilednmethods.check";
            public static final String memory_nonprofilednmethods_check = "memory.nonprofilednmethods.check";
            public static final String memory_vmsize_check = "memory.vmsize.check";
            /**
             * The JRockit switches are read from the file on hosts whose OS string lacks "windows"
             * and registered with GetStaticIntValue( 0 ) otherwise; they gate the JRockit
             * thresholds in getAppendedParamDef.
             */
            public static final String jrockit_memory_nursery_check = "jrockit.memory.nursery.check";
            public static final String jrockit_memory_oldspace_check = "jrockit.memory.oldspace.check";
            public static final String jrockit_memory_classmemory_check = "jrockit.memory.classmemory.check";
        public static final String thread_count_check = "thread.count.check";
        public static final String thread_dl_check = "thread.dl.check";
        public static final String gc_time_check = "gc.time.check";
        public static final String gc_cont_check = "gc.cont.check";

            // WebLogic
            public static final String wl_wm_check = "wl.wm.check";
                /**
                 * Each chk switch gates the matching WebLogic threshold, average or increment
                 * parser in getAppendedParamDef.
                 */
                public static final String wl_wm_pending_requests_chkthreshold = "wl.wm.pending.requests.chkthreshold";
                public static final String wl_wm_pending_requests_chkincrement = "wl.wm.pending.requests.chkincrement";
                public static final String wl_wm_pending_requests_avg_chkthreshold = "wl.wm.pending.requests.avg.chkthreshold";
            /**
             * wl.tp.check feeds only getWebLogicQueueFlag; the wl.tp.* parsers are gated by their
             * own chk switches instead.
             */
            public static final String wl_tp_check = "wl.tp.check";
                public static final String wl_tp_pending_requests_chkthreshold = "wl.tp.pending.requests.chkthreshold";
                public static final String wl_tp_pending_requests_chkincrement = "wl.tp.pending.requests.chkincrement";
                public static final String wl_tp_pending_requests_avg_chkthreshold = "wl.tp.pending.requests.avg.chkthreshold";
                public static final String wl_tp_throughput_chkthreshold = "wl.tp.throughput.chkthreshold";
                public static final String wl_tp_throughput_chkincrement = "wl.tp.throughput.chkincrement";
                public static final String wl_tp_throughput_avg_chkthreshold = "wl.tp.throughput.avg.chkthreshold";

            /**
             * A switch or flag turns a parser on only when it equals this value, so a switch read
             * as 0 disables the parser.
             */
            public static final int do_montr = 1;
            /**
             * Stored in place of a threshold whose switch is off; the work-manager parser uses ""
             * instead.
             */
            public static final String not_montr = "0";

//            - Threshold value checking
            public static final String wl_work_manager = "wl.work.manager";
                /**
                 * WebLogic thresholds and increments: thresholds accept 0..65535 with default 0,
                 * increments 0..1024 with default 80.
                 */
                public static final String wl_wm_pending_requests_threshold = "wl.wm.pending.requests.threshold";
                public static final String wl_wm_pending_requests_increment = "wl.wm.pending.requests.increment";
                public static final String wl_tp_pending_requests_threshold = "wl.tp.pending.requests.threshold";
                public static final String wl_tp_pending_requests_increment = "wl.tp.pending.requests.increment";
                public static final String wl_tp_throughput_threshold = "wl.tp.throughput.threshold";
                public static final String wl_tp_throughput_increment = "wl.tp.throughput.increment";
//                    - Threshold value checking
                public static final String wl_wm_pending_requests_avg_threshold = "wl.wm.pending.requests.avg.threshold";
                public static final String wl_tp_pending_requests_avg_threshold = "wl.tp.pending.requests.avg.threshold";
                public static final String wl_tp_throughput_avg_threshold = "wl.tp.throughput.avg.threshold";
                /**
                 * Up/down run-command keys for the WebLogic average checks, parsed with
                 * GetParamFile( "" ) in getAppendedParamDef and registered only for weblogic
                 * server types.
                 */
                public static final String wl_action_up_runcmd_average = "wl.action.up.runcommand.average";
                public static final String wl_action_down_runcmd_average = "wl.action.down.runcommand.average";

}
