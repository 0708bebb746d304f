/*
 * Builds java.util.logging records for the JVM monitor from short message IDs. A static table maps
 * each ID to a format template and a Level. The ID-based constructors look the ID up through
 * getMessageStr, which sets the record's level, its message template and a copy of any parameter
 * array. Two other constructors skip the table and take a Level and message text directly.
 * Constructors that take a Throwable attach it with setThrown only after the lookup. getMessageStr
 * only reads the table, which all instances share, and an ID with no row yields a SEVERE record
 * whose message names that ID.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Each table row holds three cells in a fixed order: the ID string, the template string and the
 * Level. getMessageStr casts cells 0, 1 and 2 to those types, so a new row must keep that order
 * and those types or the cast throws ClassCastException at lookup time. Templates use
 * String.format-style positional specifiers such as %2$s, with %% for a literal percent sign. One
 * position may appear more than once, as %2$s and %3$s do in setting_err_106 and setting_err_107.
 */
public class JVMSaverLogRecord extends LogRecord {
    /**
     * LogRecord is Serializable, and a fixed value pins the serial version instead of letting it
     * be computed from the class shape. The static table is not part of the serialized form, so a
     * record carries only the level, template and parameters already resolved into it.
     */
    private final static long serialVersionUID = 1L;

    /** MessageID, Message, Level Table */
    private static Object[][] msg_tbl = {
        // JVMSaverLogHandler 関連のメッセージ
        { "log_email_001",  "Failed to open the EmailHandler.", Level.WARNING},
        { "log_email_002",  "Failed to send mail (EmailHandler).", Level.WARNING},
        { "log_email_003",  "mail contents: %1$s.", Level.FINE},
        { "log_syslog_001", "write the syslog. msg = %1$s.", Level.FINE},
        { "log_socket_001", "receive socket message. msg = %1$s.", Level.FINE},
        { "log_statlog_err_001",  "Failed to write the %1$s.stat.", Level.WARNING},
        { "log_clplog_err_001",  "%1$s: Failed to write the Shared Memory.", Level.WARNING},

        // PluginInfoImpl 関連のメッセージ
        { "connect_notification_receive_001",  "%1$s:Notification received.type=%2$s,message=%3$s.", Level.INFO},
        { "webotx_notification_receive_001",  "%1$s:Notification received.ObjectName=%2$s,type=%3$s,message=%4$s.", Level.INFO},

        // 監視オプション設定 関連のエラー
        { "setting_err_001",  "%1$s: Parameter value is out of range[%2$s = %3$s]. %4$s - %5$s.", Level.SEVERE},
        { "setting_err_002",  "%1$s: Parameter value must define[%2$s = %3$s].", Level.SEVERE},
        { "setting_err_003",  "%1$s: Parameter value must define [%2$s = %3$s].(%4$s) ", Level.SEVERE },
        { "setting_err_004",  "%1$s: Parameter value is wrong type [%2$s = %3$s].", Level.SEVERE },
        { "setting_err_005",  "%1$s: Parameter value must exist [%2$s = %3$s].", Level.SEVERE },
        
// -- 保守用 start -----------------------------
        { "setting_err_101",  "%1$s: Parameter value is out of range(%6$s)[%2$s = %3$s]. %4$s - %5$s.", Level.INFO},
        { "setting_err_102",  "%1$s: Parameter value is wrong(%5$s)[%2$s = %3$s].(%4$s) ", Level.INFO },
        { "setting_err_103",  "%1$s: Parameter value is wrong(%4$s)[%2$s = %3$s].", Level.INFO},
        { "setting_err_104",  "%1$s: Parameter uplimit value must be greater than lowlimit value[%2$s = %3$s, %4$s = %5$s].", Level.INFO },
        { "setting_err_105",  "%1$s: Parameter value is wrong[File = %2$s, Line = %3$s].", Level.INFO },
        { "setting_err_106",  "%1$s: Parameter %2$s or %3$s must be defined. %2$s is valid(%4$s).", Level.INFO},
        { "setting_err_107",  "%1$s: Only one parameter can be defined among %2$s and %3$s, %3$s is valid(%4$s).", Level.INFO},
// -- 保守用 end ------------------------------

        // アクション 関連のメッセージ
        { "action_001", "%1$s: Action start. command = %2$s.", Level.FINE },
        { "action_002", "%1$s: Action finish. command = %2$s, code = %3$s, stdout = %4$s, stderr = %5$s.", Level.FINE },
        { "action_003", "%1$s: Action finish with exception. command = %2$s.", Level.WARNING },
        { "action_004", "%1$s: Service process stopped.", Level.INFO },
        { "gapchk_action_001", "%1$s: Action start. command = %2$s.", Level.FINER },
        { "gapchk_action_002", "%1$s: Action finish. command = %2$s, code = %3$s, stdout = %4$s, stderr = %5$s.", Level.FINER },
        
        // アクション 関連のエラーメッセージ
        { "action_err_001", "%1$s:  ProcessStream read error. command = %2$s", Level.WARNING },
        { "action_err_002", "%1$s:  Failed to stoped service process.", Level.WARNING },
        { "action_err_003", "%1$s:  Service process doesn't exist.", Level.INFO },
        
        // アクションスレッド 関連のメッセージ
        { "action_thread_001", "action thread start.", Level.FINE },
        { "action_thread_002", "action thread finish.", Level.FINE },
        
        // アクションスレッド 関連のエラーメッセージ
        { "action_thread_err_001", "action thread execution did not finish. action is alive = %1$s.", Level.WARNING },

        // モニタ 関連のメッセージ
        { "monitor_001", "%1$s: monitor start[%2$s].", Level.FINER },
        { "monitor_002", "%1$s: monitor finish[%2$s].", Level.FINER },
        { "monitor_003", "%1$s: monitor finish with exception[%2$s].", Level.FINE },
        { "monitor_004", "%1$s: analyze start[%2$s].", Level.FINER },
        { "monitor_005", "%1$s: analyze finish[%4$s]. state = %2$s, cause = %3$s.", Level.FINE },
        { "monitor_006", "%1$s: analyze of average start[%2$s].", Level.FINER },
        { "monitor_007", "%1$s: analyze of average finish[%2$s].state = %3$s.", Level.FINE },
        
        // -- 保守用 start -----------------------------
        { "thread_err_001", "thread stopped by UncaughtException.", Level.FINE },
        { "thread_err_002", "thread wait stopped by Exception.", Level.WARNING },
        // -- 保守用 end ------------------------------
        // モニタスレッド 関連のメッセージ
        { "monitor_thread_001", "%1$s: monitor thread start[%2$s].", Level.FINE },
        { "monitor_thread_002", "%1$s: monitor thread finish[%2$s].", Level.FINE },
        { "monitor_thread_003", "%1$s: monitor thread can't connect to JVM.", Level.WARNING },
        { "monitor_thread_004", "%1$s: monitor thread can't get the JVM state.", Level.WARNING },
        { "monitor_thread_005", "%1$s: JVM state is changed [abnormal -> normal].", Level.FINE },
        { "monitor_thread_006", "%1$s: JVM state is changed [normal -> abnormal].", Level.WARNING },
        { "monitor_thread_007", "%1$s: Can't find monitor file.", Level.FINE },
        { "monitor_thread_008", "%1$s: Can't find monitor file, monitor stopped[%2$s].", Level.FINE },
        { "monitor_thread_009", "%1$s: Failed to create monitor status file.", Level.WARNING },
        { "monitor_thread_010", "%1$s: Failed to delete monitor status file.", Level.WARNING },
        { "monitor_thread_011", "%1$s: JVM state is changed [normal].", Level.FINE },
        { "monitor_thread_012", "%1$s: JVM state is changed [abnormal].", Level.WARNING },
        { "monitor_thread_013", "%1$s: measure off mode.", Level.FINE },

        // モニタスレッド 関連のエラーメッセージ
        { "monitor_thread_err_001",  "%1$s: Failed to connect to JVM.%3$s", Level.WARNING},
        
// -- 保守用 start -----------------------------

        // モニタメイン クラスの エラーメッセージ
        { "monitor_main_err_001",  "jvm.%1$s.conf file has error.", Level.SEVERE},
        { "monitor_main_err_002",  "Failed to write exit code.", Level.WARNING},
        { "monitor_main_err_003",  "jvm.conf file doesn't exist.", Level.SEVERE},
        { "monitor_main_err_004",  "Failed to be started JVM Monitor.", Level.WARNING},
        { "monitor_main_err_005",  "JVM Monitor already started.", Level.SEVERE},
        { "monitor_main_err_006",  "jvmsaver.conf file is wrong.", Level.SEVERE},

        // モニタメイン クラスの メッセージ
        { "monitor_main_001",  "JVM Monitor start.", Level.FINE},
        { "monitor_main_002",  "JVM Monitor finish.", Level.FINE},
        { "monitor_main_003",  "Received the term signal.", Level.FINE},
// -- 保守用 end ------------------------------

        // ガベージコレクタ 関連のエラーメッセージ
        { "gcmonitor_err_001",  "%1$s: GARBAGE_COLLECTOR_MXBEAN_DOMAIN_TYPE is invalid.", Level.SEVERE},
        { "gcmonitor_err_002",  "%1$s: GarbageCollectorMXBean is invalid.", Level.SEVERE},
        { "gcmonitor_err_003",  "%1$s: Failed to measure the GC stat.", Level.SEVERE},
        { "gcmonitor_err_004",  "%1$s: GC stat is invalid. last.getCount = %2$s, last.getTime = %3$s, now.getCount = %4$s, now.getTime = %5$s.", Level.SEVERE},
        { "gcmonitor_err_005",  "%1$s: GC average time is too long. av = %6$s, last.getCount = %2$s, last.getTime = %3$s, now.getCount = %4$s, now.getTime = %5$s%7$s.", Level.WARNING},
        { "gcmonitor_err_006",  "%1$s: GC count is too frequently. count = %4$s last.getCount = %2$s, now.getCount = %3$s%7$s.", Level.WARNING},
        { "gcmonitor_err_007",  "%1$s: GC average time is too long compared with the last connection. av = %6$s, last.getCount = %2$s, last.getTime = %3$s, now.getCount = %4$s, now.getTime = %5$s%7$s.", Level.WARNING},
        { "gcmonitor_err_008",  "%1$s: GC count is too frequently compared with the last connection. count = %4$s last.getCount = %2$s, now.getCount = %3$s%7$s.", Level.WARNING},

        // スレッドキューモニタ 関連のエラーメッセージ
        { "queuemonitor_err_001",  "%1$s: com.bea:Type=ServerRuntime is invalid.", Level.SEVERE},
        { "queuemonitor_err_002",  "%1$s: WorkManagerRuntimeMBean or ThreadPoolRuntimeMBean is invalid.", Level.SEVERE},
        { "queuemonitor_err_003",  "%1$s: Failed to measure the WorkManager or ThreadPool stat.", Level.SEVERE},
        { "queuemonitor_err_004",  "%1$s: ThreadPool stat is invalid. last.pending = %2$s, now.pending = %3$s.", Level.SEVERE},
        { "queuemonitor_err_005",  "%1$s: WorkManager stat is invalid. last.pending = %2$s, now.pending = %3$s.", Level.SEVERE},
        { "queuemonitor_err_006",  "%1$s: PendingRequest count is too much. count = %2$s%7$s.", Level.WARNING},
        { "queuemonitor_err_007",  "%1$s: PendingRequest increment is too much. increment = %4$s%%, last.pending = %2$s, now.pending = %3$s%7$s.", Level.WARNING},
        { "queuemonitor_err_008",  "%1$s: Throughput count is too much. count = %2$s%7$s.", Level.WARNING},
        { "queuemonitor_err_009",  "%1$s: Throughput increment is too much. increment = %4$s%%, last.throughput = %2$s, now.throughput = %3$s%7$s.", Level.WARNING},
        { "queuemonitor_err_010",  "%1$s: PendingRequest count is too much. appName = %2$s, name = %3$s, count = %4$s%7$s.", Level.WARNING},
        { "queuemonitor_err_011",  "%1$s: PendingRequest increment is too much. appName = %2$s, name = %3$s, increment = %6$s%%, last.pending = %4$s, now.pending = %5$s%7$s.", Level.WARNING},
        { "queuemonitor_err_101",  "%1$s: Can't find WorkManager. appName = %2$s, name = %3$s.", Level.INFO},
        { "queuemonitor_err_012",  "%1$s: PendingRequest increment is too much compared with the last connection. increment = %4$s%%, last.pending = %2$s, now.pending = %3$s%7$s.", Level.WARNING},
        { "queuemonitor_err_013",  "%1$s: Throughput increment is too much compared with the last connection. increment = %4$s%%, last.throughput = %2$s, now.throughput = %3$s%7$s.", Level.WARNING},
        { "queuemonitor_err_014",  "%1$s: PendingRequest increment is too much compared with the last connection. AppName = %2$s, Name = %3$s, increment = %6$s%%, last.pending = %4$s, now.pending = %5$s%7$s.", Level.WARNING},
        { "queuemonitor_err_015",  "%1$s: Average of PendingRequest count is too much. count = %2$s.", Level.WARNING},
        { "queuemonitor_err_017",  "%1$s: Average of Throughput count is too much. count = %2$s.", Level.WARNING},
        { "queuemonitor_err_019",  "%1$s: Average of PendingRequest count is too much. AppName = %2$s, Name = %3$s, count = %4$s.", Level.WARNING},

        // ランタイム 関連のエラーメッセージ
        { "rtmonitor_err_001",  "%1$s: RUNTIME_MXBEAN_NAME is invalid.", Level.SEVERE},
        { "rtmonitor_err_002",  "%1$s: RuntimeMXBean is invalid.", Level.SEVERE},
        { "rtmonitor_err_003",  "%1$s: Failed to measure the runtime stat.", Level.SEVERE},
        { "rtmonitor_err_004",  "%1$s: Process C-Heap capacity is too little. pname = %2$s, pid = %4$s, capacity = %3$s.", Level.WARNING},
        { "rtmonitor_err_005",  "%1$s: Failed to measure C-Heap capacity. stdout = %2$s,stderr = %3$s.", Level.WARNING},
        { "rtmonitor_err_006",  "%1$s: Failed to measure C-Heap capacity. timeout at gap_chk.", Level.WARNING},
        { "rtmonitor_err_007",  "%1$s: Failed to measure C-Heap capacity. execute error at gap_chk.stderr = %2$s.", Level.WARNING},
        { "rtmonitor_err_008",  "%1$s: Failed to measure C-Heap capacity. execute error at gap_chk. cause = %2$s.", Level.WARNING},
        { "rtmonitor_err_009",  "%1$s: Failed to get SystemProperties and InputArguments.", Level.WARNING},

        // ランタイム 関連のメッセージ
        { "rtmonitor_001",  "%1$s: Measure the C-Heap capacity.", Level.FINER},
        { "rtmonitor_dbg_001",  "%1$s: systemProperties : %2$s, inputArgs = %3$s", Level.FINE},

        // 物理メモリ 関連のエラーメッセージ
        { "mmmonitor_err_001",  "%1$s: MEMORY_MXBEAN_NAME is invalid. %2$s, %3$s.", Level.SEVERE},
        { "mmmonitor_err_002",  "%1$s: MemoryMXBean is invalid.", Level.SEVERE},
        { "mmmonitor_err_003",  "%1$s: Failed to measure the memory stat.", Level.SEVERE},
        { "mmmonitor_err_004",  "%1$s: MemoryPool name is undefined. memory_name = %2$s.", Level.WARNING},
        { "mmmonitor_err_005",  "%1$s: MemoryPool capacity is too little. memory_name = %2$s, used = %3$s, max = %4$s, ratio = %5$s%%%6$s.", Level.WARNING},
        { "mmmonitor_err_006",  "%1$s: MemoryPool capacity is too little. memory_name = %2$s, used = %3$s%6$s.", Level.WARNING},

        // スレッド 関連のエラーメッセージ
        { "thmonitor_err_001",  "%1$s: THREAD_MXBEAN_NAME is invalid. ", Level.SEVERE},
        { "thmonitor_err_002",  "%1$s: ThreadMXBean is invalid.", Level.SEVERE},
        { "thmonitor_err_003",  "%1$s: Failed to measure the thread stat.", Level.SEVERE},
        { "thmonitor_err_004",  "%1$s: Detect Deadlock. threads = %2$s.", Level.WARNING},
        { "thmonitor_err_005",  "%1$s: Thread count is too much(%2$s)%3$s.", Level.WARNING},
        { "thmonitor_err_006",  "%1$s: ThreadInfo is null.Thread count = %2$s", Level.FINE},
        { "thmonitor_err_007",  "%1$s: Failed to get ThreadInfo.", Level.WARNING},

        // Administration Console or WebOTX domain agent 関連のエラーメッセージ
        { "wostallmonitor_err_001",  "%1$s: Failed to check stall. exit = %2$s, stdout = %3$s, stderr = %4$s.", Level.WARNING},
        { "wostallmonitor_err_002",  "%1$s: WebOTX domain agent is in stall status.", Level.WARNING},
        { "wostallmonitor_err_003",  "%1$s: Failed to check stall.", Level.SEVERE},

        // WebOTX 関連のエラーメッセージ
        { "wostatmonitor_err_001",  "%1$s: Current count is too much. count=%2$s, objectname=%3$s, property=%4$s.", Level.WARNING},
        { "wostatmonitor_err_002",  "%1$s: Can not find the property. objectname=%2$s, property=%3$s, type=%4$s.", Level.INFO},
        { "wostatmonitor_err_003",  "%1$s: Failed to measure the WebOTX stat.", Level.SEVERE},
        { "wostatmonitor_err_004",  "%1$s: Current count is too little. count=%2$s, objectname=%3$s, property=%4$s.", Level.WARNING},

        // オブジェクトヒープ 関連のエラーメッセージ
        { "objectmonitor_err_001",  "%1$s: JVM Monitor agent does not start yet.", Level.INFO},
        { "objectmonitor_err_002",  "%1$s: ObjectListMBean is invalid.", Level.SEVERE},
        { "objectmonitor_err_003",  "%1$s: Failed to measure the object heap stat.", Level.SEVERE},
        { "objectmonitor_err_004",  "%1$s: Can't find class. name = %2$s.", Level.INFO},
        { "objectmonitor_err_005",  "%1$s: Heap space is too much. name = %2$s, space = %3$s.", Level.WARNING},

// -- 保守用 start -----------------------------
        // コネクション 関連のメッセージ
        { "connect_001",  "%1$s: Disconnect from JVM.", Level.FINE},
        
        // コネクション 関連のエラーメッセージ
        { "connect_err_001",  "%1$s: Parameter value is wrong. %2$s = %3$s.", Level.SEVERE},
// -- 保守用 end ------------------------------
        { "connect_err_002",  "%1$s: Failed to disconnect.", Level.WARNING},

        // WebLogicServerコネクション 関連のメッセージ
        { "wlconnect_001",  "%1$s: Connect to WebLogicServer. host = %2$s, port = %3$s, userid = %4$s.", Level.FINE},

        // WebLogicServerコネクション 関連のエラーメッセージ
        { "wlconnect_err_001",  "%1$s: Failed to connect to WebLogicServer.", Level.SEVERE},

        // WebOTXコネクション 関連のメッセージ
        { "otxconnect_001",  "%1$s: Connect to WebOTX. host = %2$s, port = %3$s, userid = %4$s.", Level.FINE},

        // WebOTXコネクション 関連のエラーメッセージ
        { "otxconnect_err_001",  "%1$s: Failed to connect to WebOTX.", Level.SEVERE},
        { "otxconnect_err_002",  "%1$s: Failed to add notification listener to WebOTX.", Level.INFO},

        // sunコネクション 関連のメッセージ
        { "sunconnect_001",  "%1$s: Connect to Sun JVM. host = %2$s, port = %3$s, userid = %4$s.", Level.FINE},
        
        // sunコネクション 関連のエラーメッセージ
        { "sunconnect_err_001",  "%1$s: Failed to connect to Sun JVM.", Level.SEVERE},

        // localコネクション 関連のメッセージ
        { "localconnect_001",  "%1$s: Connect to Local JVM. processname = %2$s.", Level.FINE},
        
        // localコネクション 関連のエラーメッセージ
        { "localconnect_err_001",  "%1$s: Failed to connect to Local JVM. cause = %2$s.", Level.SEVERE},

        // その他 メッセージ
        { "memorylog_format", "%1$s,%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s", Level.FINE},
        { "runtimelog_format", "%1$s,%2$s,%3$s,\"[%4$s]\"", Level.FINE},
        { "gclog_format", "%1$s,%2$s,%3$s,%4$s", Level.FINE},
        { "threadlog_format", "%1$s,%2$s,\"[%3$s]\",\"[%4$s]\"", Level.FINE},
        { "wlwmlog_format", "%1$s,%2$s,%3$s,%4$s,%5$s", Level.FINE},
        { "wltplog_format", "%1$s,%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s", Level.FINE},
        { "wostatlog_format", "%1$s,\"%2$s\",%3$s,%4$s", Level.FINE},
        { "objheaplog_format", "%1$s,%2$s,%3$s,%4$s", Level.FINE},

        // syslog 関連のメッセージ
        { "syslog_01", "Failed to write the jragent.log. %1$s, code = %2$s", Level.SEVERE},
        { "syslog_02", "Failed to open the jragent.log", Level.SEVERE},
        { "syslog_03", "%1$s: Failed to create monitor status file.", Level.WARNING},
        { "syslog_04", "%1$s: Failed to delete monitor status file.", Level.WARNING},
        { "syslog_10", "Failed to open the %1$s", Level.WARNING},
        { "syslog_12", "Failed to open the e-mail", Level.WARNING},
        { "syslog_jvm_up", "%1$s: JVM status changed to normal.", Level.FINE},
        { "syslog_jvm_down", "%1$s: JVM status changed to abnormal. cause = %2$s.", Level.WARNING},
        { "syslog_jvm_unknown", "%1$s: Can't connect to JVM.", Level.WARNING},
        { "syslog_jvm_up_average", "%1$s: Status of Weblogic queue changed to normal.", Level.FINE},
        { "syslog_jvm_down_average", "%1$s: Status of Weblogic queue changed to abnormal.", Level.WARNING},

        // メール 関連のメッセージ
        { "email_jvm_up", "%1$s: JVM status changed to normal.", Level.FINE},
        { "email_jvm_down", "%1$s: JVM status changed to abnormal. cause = %2$s.", Level.WARNING},
        { "email_jvm_unknown", "%1$s: Can't connect to JVM.", Level.WARNING},
        { "email_jvm_up_average", "%1$s: Status of Weblogic queue changed to normal.", Level.FINE},
        { "email_jvm_down_average", "%1$s: Status of Weblogic queue changed to abnormal.", Level.WARNING},

// -- 保守用 start -----------------------------

        // デバッグ メッセージ
        { "dbg_001", "%1$s: %2$s", Level.FINE },
        { "dbg_002", "WriteAlertLog start.", Level.FINER},
        { "dbg_003", "%1$s: getMeasureResult failed in %2$s.", Level.FINER},
// -- 保守用 end ------------------------------

        // -- lbadmin start -----------------------------
        // lbadmin メイン処理メッセージ
        { "lbadmin_main_001",  "lbadmin command start.", Level.FINE},
        { "lbadmin_main_002",  "lbadmin command finish.", Level.FINE},
        { "lbadmin_main_003",  "Into HealthCheck mode.", Level.FINE},
        { "lbadmin_main_004",  "Into Weight mode.", Level.FINE},
        { "lbadmin_main_005",  "The PID of lbadmin.jar is \"%1$s\".", Level.FINE},
        { "lbadmin_main_006",  "Usage : setting file is wrong. %1$s", Level.WARNING},        
        
        // lbadmin メイン処理エラーメッセージ
        { "lbadmin_main_err_001",  "Thread wait stopped by Exception", Level.WARNING},

        // lbadmin HealthCheckモード メッセージ
        { "lbadmin_hc_001",  "Rename Command succeeded.", Level.FINE},
                
        //  lbadmin HealthCheckモード エラーメッセージ
        { "lbadmin_hc_err_001",  "Invalid argument for HealthCheck mode.", Level.WARNING},
        { "lbadmin_hc_err_002",  "Rename Command failed.", Level.SEVERE},
        { "lbadmin_hc_err_003",  "%1$s doesn't exist.", Level.WARNING},
        { "lbadmin_hc_err_004",  "%1$s already exists.", Level.WARNING},
        { "lbadmin_hc_err_005",  "Can't rename file:%1$s.", Level.WARNING},
        { "lbadmin_hc_err_006",  "The number of retries exceeded the limit[%1$s].", Level.WARNING},
        { "lbadmin_hc_err_007",  "Sleep time is out of range[sleep=%1$s]. 0 - %2$s(action.wait-lb.healthcheck.html.interval*lb.healthcheck.html.retry).", Level.WARNING},
        { "lbadmin_hc_err_008",  "The format of sleep time is wrong.", Level.WARNING},
        { "lbadmin_hc_err_009",  "Sleep time is invalid[sleep=%1$s].", Level.WARNING},

        // lbadmin Weightモード メッセージ
        { "lbadmin_weight_001",  "The percent of the load is \"%1$s\".", Level.FINE},
        
        // lbadmin Weightモード エラーメッセージ
        { "lbadmin_weight_err_001",  "The data for counting the application server's load is null.", Level.WARNING},
        { "lbadmin_weight_err_002",  "format of %1$s in lbadmin.conf is error.", Level.WARNING},
        { "lbadmin_weight_err_003",  "%1$s in lbadmin.conf is null or error.", Level.WARNING},
        { "lbadmin_weight_err_004",  "%1$s is bigger than %2$s in lbadmin.conf.", Level.WARNING},
        { "lbadmin_weight_err_005",  "stat log(%1$s) doesn't exist.", Level.WARNING},
        { "lbadmin_weight_err_006",  "stat log(%1$s) is not a normal file.", Level.WARNING},
        { "lbadmin_weight_err_007",  "stat log(%1$s) cannot be opened for reading.", Level.WARNING},
        { "lbadmin_weight_err_008",  "format of stat log(%1$s) is wrong.", Level.WARNING},
        { "lbadmin_weight_err_009",  "Failed to get load of application server.", Level.SEVERE},
        { "lbadmin_weight_err_010",  "Can't find lock file(%1$s*.stat.lck), maybe JVM Monitor did not start yet.", Level.SEVERE},

        // -- lbadmin end -------------------------------
    };

    /**
     * [在 命]
     *   コンストラクタ。
     * [在 引]
     *   Level l: レベル
     *   String msg: ログメッセージ
     * [在 戻]
     *   なし
     * [在 前]
     *   なし
     * [在 後]
     *   なし
    **/
    public JVMSaverLogRecord(
        Level l,
        String msg
    ){
        // Uses the given level and message text exactly as passed and looks nothing up in the
        // table. If a table ID is passed here, it becomes the literal message rather than being
        // replaced by its template.
        super(l, msg);
    }

    /**
     * [在 命]
     *   コンストラクタ。
     * [在 引]
     *   Level l: レベル
     *   String msg: ログメッセージ
     *   Object[] args: メッセージのパラメータ
     * [在 戻]
     *   なし
     * [在 前]
     *   なし
     * [在 後]
     *   なし
    **/
    public JVMSaverLogRecord(
        Level l,
        String msg,
        Object[] args
    ){
        // The message text is used directly, as in the two-argument form, and this constructor
        // adds only the parameters; the table is never consulted.
        super(l, msg); 

        // When args is null, no parameters are set and the record keeps LogRecord's default of
        // none. An empty array, by contrast, is copied and set as a zero-length parameter list.
        if(args != null){
            // Copies the array so that later writes to slots of the caller's array do not change
            // this record's parameters. The elements themselves are shared, not cloned. For args
            // {"mon1", 5}, args2 is a new two-slot array holding the same two objects.
            Object[] args2 = new Object[args.length];
            for(int i=0; i<args.length; i++)
                args2[i] = args[i];
            // The parameters are stored only after the copy loop has filled every slot, so the
            // record never holds a partly filled array.
            setParameters(args2);
        }
    }

    /**
     * [在 命]
     *   コンストラクタ。
     * [在 引]
     *   String msg_id: ログID
     * [在 戻]
     *   なし
     * [在 前]
     *   なし
     * [在 後]
     *   なし
    **/
    public JVMSaverLogRecord(
        String msg_id
    ){
        // FINE and the empty message are placeholders required by the superclass constructor.
        // getMessageStr overwrites both, either with the table values or with the SEVERE
        // unknown-ID fallback.
        super(Level.FINE, "");
        
        // Passing null args leaves the parameters unset. This form therefore fits rows whose
        // template has no specifiers, such as monitor_main_001, "JVM Monitor start.".
        getMessageStr(msg_id, null);
    }
    

    /**
     * [在 命]
     *   コンストラクタ。
     * [在 引]
     *   String msg_id: ログID
     *   Object[] args: メッセージのパラメータ
     * [在 戻]
     *   なし
     * [在 前]
     *   なし
     * [在 後]
     *   なし
    **/
    public JVMSaverLogRecord(
        String msg_id,
        Object[] args
    ){
        // Uses the same placeholder level and empty message as the ID-only form; both are replaced
        // by the lookup on the next line.
        super(Level.FINE, "");

        // The args array is copied inside getMessageStr, and its positions map to %1$s, %2$s and
        // so on. For monitor_001 with {"mon1", "gc"}, the template "%1$s: monitor start[%2$s]."
        // reads "mon1: monitor start[gc]." when rendered with String.format.
        getMessageStr(msg_id, args);
    }

    /**
     * [在 命]
     *   コンストラクタ。
     * [在 引]
     *   String msg_id: ログID
     *   Throwable e: 例外
     * [在 戻]
     *   なし
     * [在 前]
     *   なし
     * [在 後]
     *   なし
    **/
    public JVMSaverLogRecord(
        String msg_id,
        Throwable e
    ){
        // Placeholder level and message, overwritten by the lookup on the next line.
        super(Level.FINE, "");

        // Looks the ID up with no parameters before attaching the exception. The lookup never
        // touches the thrown field, so swapping these two calls would not change the resulting
        // record.
        getMessageStr(msg_id, null);
        // The Throwable is stored as given, and a null e leaves the record without an exception.
        setThrown(e);
        
    }
    

    /**
     * [在 命]
     *   コンストラクタ。
     * [在 引]
     *   String msg_id: ログID
     *   Throwable e: 例外
     *   Object[] args: メッセージのパラメータ
     * [在 戻]
     *   なし
     * [在 前]
     *   なし
     * [在 後]
     *   なし
    **/
    public JVMSaverLogRecord(
        String msg_id,
        Throwable e,
        Object[] args
    ){
        // Placeholder level and message, overwritten by the lookup that follows.
        super(Level.FINE, "");

        // Sets the level, template and a copy of args from the table row. The exception is not one
        // of the parameters, so a template that should show the cause needs it passed inside args
        // as well.
        getMessageStr(msg_id, args);

        // Attached after the lookup; the record then carries both the formatted-message parameters
        // and the Throwable for handlers to print.
        setThrown(e);
    }
    

    /**
     * [在 命]
     *   メッセージを取得する。
     * [在 引]
     *   String msg_id: ログID
     *   Object[] args: メッセージのパラメータ
     * [在 戻]
     *   なし
     * [在 前]
     *   なし
     * [在 後]
     *   なし
    **/
    private void getMessageStr(
        String msg_id,
        Object[] args
    ){
        // Null marks "no row found" for the check after the loop. No row's template is null, so a
        // null here can only mean the scan missed.
        String msg = null;
        // Fallback level. A match replaces it with the row's level, and a miss sets SEVERE again
        // explicitly below.
        Level lvl = Level.SEVERE;

        // Scans the table linearly in declaration order, and the first matching row wins. If two
        // IDs ever matched the same input, the earlier row would decide the template and level.
        for(int i=0; i<msg_tbl.length; i++){
            // Matching ignores case, so "MONITOR_001" and "monitor_001" select the same row.
            // compareToIgnoreCase is called on the table cell with msg_id as its argument, so a
            // null msg_id throws NullPointerException at the first row instead of reaching the
            // unknown-ID fallback.
            if(((String)msg_tbl[i][0]).compareToIgnoreCase(msg_id) == 0){
                // Cell 1 is the template and cell 2 the Level. For "gcmonitor_err_003", msg
                // becomes "%1$s: Failed to measure the GC stat." and lvl becomes SEVERE.
                msg = (String)msg_tbl[i][1];
                lvl = (Level)msg_tbl[i][2];
                // Stops at the first match, so later rows are never examined once an ID is found.
                break;
            }
        }
        // An ID missing from the table does not raise an error. It still produces a record, so a
        // mistyped ID shows up in the log instead of being lost.
        if(msg == null){
            // Example: msg_id "monitor_999" gives the message "unknown message : monitor_999".
            // This text contains no specifiers, so any args set below are not referenced by it.
            msg = "unknown message : " + msg_id;
            // An unknown ID always ends up at SEVERE, whatever level the caller expected for that
            // message.
            lvl = Level.SEVERE;
        }

        // The level and message are set only now, replacing the FINE level and empty message
        // passed to the superclass by every ID-based constructor.
        setLevel(lvl);
        setMessage(msg);

        // Parameters are set only when args is non-null. With null, the record's parameters are
        // left as they were, which for these constructors means none.
        if(args != null){
            // Shallow copy with the same length as args, so the caller can reuse or change its
            // array after construction without changing this record.
            Object[] args2 = new Object[args.length];
            // Copies each element by reference in index order, so index 0 feeds %1$s, index 1
            // feeds %2$s, and so on.
            for(int i=0; i<args.length; i++){
                args2[i] = args[i];
            }
            // If a template is rendered with String.format, the array must reach its highest
            // position, while extra elements are ignored. For example, gcmonitor_err_005
            // references %7$s, so it needs at least seven elements even though some positions in
            // between may be unused by other rows.
            setParameters(args2);
        }
    }
    
}
