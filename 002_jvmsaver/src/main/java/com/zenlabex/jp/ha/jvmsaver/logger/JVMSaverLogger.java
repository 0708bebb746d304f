/*
 * Sends the agent's own messages and its statistics records through java.util.logging. init gives
 * jvmmonitor_logger a console handler. Until open runs, each message is also kept in lists.
 * openJVMSaverLog then adds a size- or time-rotated file handler, applies the configured level and
 * replays the kept records into the file handlers. openJVMSaverStat and openWeblogicStat give each
 * statistics logger its own rotated file and formatter, and writeJVMSaverStat reports a failed
 * statistics write through jvmmonitor_logger. The writeJVMSaverLog overloads share the static
 * lists, opend, bln, times and first state.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.settings.FileSizeFilter;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverConf;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JVMSaverLogger {

	/**
	 * Built through the Logger constructor with a null resource bundle, so jvmmonitor_logger is
	 * not looked up by name through Logger.getLogger as the statistics loggers are.
	 */
	private static class JVMLogger extends Logger {
		private JVMLogger(String name) {
			super(name, null);
		}
	}

	public static final Logger jvmmonitor_logger = new JVMLogger("jvmsaver.log");
	public static final Logger memory_logger = Logger.getLogger("jvmmemory.stat");
	public static final Logger thread_logger = Logger.getLogger("jvmthread.stat");
	public static final Logger gc_logger = Logger.getLogger("jvmgc.stat");
	public static final Logger runtime_logger = Logger.getLogger("jvmruntime.stat");
	public static final Logger wlworkmanager_logger = Logger.getLogger("wlworkmanager.stat");
	public static final Logger wlthreadpool_logger = Logger.getLogger("wlthreadpool.stat");
	public static final Logger webotx_logger = Logger.getLogger("webotx.stat");

	/**
	 * Installed on the jvmsaver file handler and also called directly when a writeJVMSaverLog call
	 * throws.
	 */
	private static JVMErrorManager e_manager = new JVMErrorManager();

	/**
	 * to buffer log until open log files.
	 */
	public static List<JVMSaverLogRecord> lists = new ArrayList<>();

	/**
	 * flag of log file opend
	 */
	public static boolean opend = false;

	/**
	 * Reset to true just before each log call and read right after it, so its value at that point
	 * decides whether times counts up or is reset. It is also the object the write methods lock
	 * on.
	 */
	public static Boolean bln = true;

	/**
	 * first error occur
	 */
	public static Boolean first = true;

	/**
	 * count of consecutive log writes, capped at 20
	 */
	private static int times = 0;

	/**
	 * 初期化を行います。
	 */
	public static void init() {

		// With parent handlers off, records appear only through the handlers added here. Level ALL
		// lets every message reach the console before the configured level is known.
		jvmmonitor_logger.setUseParentHandlers(false);
		ConsoleHandler ch = new ConsoleHandler();
		ch.setFormatter(new JVMSaverLogFormatter());
		jvmmonitor_logger.addHandler(ch);
		jvmmonitor_logger.setLevel(Level.ALL);

	}

	public static void open(JVMSaverConf conf) {

		// The main log is opened first, so any syslog_10 error from the statistics setup goes
		// straight to the file instead of the buffer.
		openJVMSaverLog(conf);
		openJVMSaverStat(conf);
	}

	/**
	 * 終了処理を行います。
	 */
	public static void close() {

		// Only the handlers of jvmmonitor_logger are closed here.
		Handler[] hlist = jvmmonitor_logger.getHandlers();
		for (Handler h : hlist) {
			h.close();
		}
	}

	/**
	 * ユーザーメッセージのみのログ出力を行います。
	 * 
	 * @param msg_id
	 */
	public static synchronized void writeJVMSaverLog(String msg_id) {

		synchronized (bln) {
			try {
				JVMSaverLogRecord lr = new JVMSaverLogRecord(msg_id);
				// Before openJVMSaverLog runs, the record is kept so it can be written to the file
				// later; the console still prints it now.
				if (!JVMSaverLogger.opend) {
					lists.add(lr);
				}
				bln = true;
				jvmmonitor_logger.log(lr);
				// While bln stays true, each call raises times by one until it reaches 20. After
				// 20 such calls, first becomes true again if an earlier false bln had cleared it.
				// A false bln resets times to 0 and first to false.
				if (bln) {
					if (times < 20) {
						times++;
					}
					if (times >= 20 && first == false) {
						first = true;
					}
				} else {
					times = 0;
					first = false;
				}
			} catch (Exception e) {
				e_manager.error("", e, ErrorManager.WRITE_FAILURE);
			}
		}

	}

	/**
	 * パラメータつきのログ出力を行います。
	 * 
	 * @param msg_id
	 * @param args
	 */
	public static synchronized void writeJVMSaverLog(String msg_id, Object[] args) {

		synchronized (bln) {
			try {
				JVMSaverLogRecord lr = new JVMSaverLogRecord(msg_id, args);
				// Same buffering and counting as the message-only overload; args travel with the
				// record for the formatter.
				if (!JVMSaverLogger.opend) {
					lists.add(lr);
				}
				bln = true;
				jvmmonitor_logger.log(lr);
				if (bln) {
					if (times < 20) {
						times++;
					}
					if (times >= 20 && first == false) {
						first = true;
					}
				} else {
					times = 0;
					first = false;
				}
			} catch (Exception e) {
				e_manager.error("", e, ErrorManager.WRITE_FAILURE);
			}
		}
	}

	/**
	 * 例外情報のみのログ出力を行います。
	 * 
	 * @param msg_id
	 * @param ex
	 */
	public static synchronized void writeJVMSaverLog(String msg_id, Throwable ex) {

		synchronized (bln) {
			try {
				JVMSaverLogRecord lr = new JVMSaverLogRecord(msg_id, ex);
				// Same buffering and counting as the other overloads; the throwable is carried in
				// the record.
				if (!JVMSaverLogger.opend) {
					lists.add(lr);
				}
				bln = true;
				jvmmonitor_logger.log(lr);
				if (bln) {
					if (times < 20) {
						times++;
					}
					if (times >= 20 && first == false) {
						first = true;
					}
				} else {
					times = 0;
					first = false;
				}
			} catch (Exception e) {
				e_manager.error("", e, ErrorManager.WRITE_FAILURE);
			}
		}
	}

	/**
	 * パラメータおよび例外情報付きのログ出力を行います
	 * 
	 * @param msg_id
	 * @param args
	 * @param ex
	 */
	public static synchronized void writeJVMSaverLog(String msg_id, Object[] args, Throwable ex) {

		synchronized (bln) {
			try {
				JVMSaverLogRecord lr = new JVMSaverLogRecord(msg_id, ex, args);
				if (!JVMSaverLogger.opend) {
					lists.add(lr);
				}
				bln = true;
				jvmmonitor_logger.log(lr);
				if (bln) {
					if (times < 20) {
						times++;
					}
					if (times >= 20 && first == false) {
						first = true;
					}
				} else {
					times = 0;
					first = false;
				}
			} catch (Exception e) {
				e_manager.error("", e, ErrorManager.WRITE_FAILURE);
			}
		}

	}

	/**
	 * 稼働統計情報のログ出力を行います。
	 * 
	 * @param log
	 * @param stat_id
	 * @param args
	 */
	public static synchronized void writeJVMSaverStat(Logger log, String stat_id, Object[] args) {

		// The statistic id becomes the record message, which the logger's formatter uses as the
		// format string for args.
		try {
			JVMSaverLogRecord lr = new JVMSaverLogRecord(stat_id, args);
			log.log(lr);
		} catch (Throwable e) {
			// Maps the failing logger to a name for the error message. webotx_logger and any other
			// logger are reported as unknown.
			Object[] arg = new Object[1];
			if (log.equals(memory_logger)) {
				arg[0] = "jvmmemory";
			} else if (log.equals(thread_logger)) {
				arg[0] = "jvmthread";
			} else if (log.equals(gc_logger)) {
				arg[0] = "jvmgc";
			} else if (log.equals(runtime_logger)) {
				arg[0] = "jvmruntime";
			} else if (log.equals(wlworkmanager_logger)) {
				arg[0] = "wlworkmanager";
			} else if (log.equals(wlthreadpool_logger)) {
				arg[0] = "wlthreadpool";
			} else {
				arg[0] = "unknown";
			}
			writeJVMSaverLog("log_statlog_err_001", arg, e);
		}
	}

	/**
	 * JVM-SAVERのログを開きます。
	 */
	public static void openJVMSaverLog(JVMSaverConf conf) {

		try {
			String path = conf.getStringValue("path.log");
			// log.maxsize is scaled by FileSizeFilter.KBYTES to give the byte limit per file for
			// size rotation.
			int limit = conf.getIntValue("log.maxsize") * FileSizeFilter.KBYTES;
			int count = conf.getIntValue("log.count");
			String lvl = conf.getStringValue("log.level");
			int timePoint = conf.getIntValue("log.timerotation.point");
			int timeInterval = conf.getIntValue("log.timerotation.interval");
			int rotationType = conf.getIntValue("log.rotation.jvmsaver");
			int rotationComm = conf.getIntValue("log.rotation.common");
			String fname = path + "jragent%g.log";

			// A non-zero log.rotation.common overrides the per-log setting. For example,
			// jvmsaver=1 with common=2 gives time rotation.
			if (rotationComm != 0) {
				rotationType = rotationComm;
			}

			// 1: size rotation, otherwise time rotation
			Handler h;
			if (rotationType == 1) {
				// Size rotation: %g is the generation number, count files are kept in turn and
				// existing files are appended to.
				h = new FileHandler(fname, limit, count, true);
			} else {
				h = new TimeFileHandler(fname, timeInterval, timePoint, count);
			}

			h.setFormatter(new JVMSaverLogFormatter());
			h.setErrorManager(e_manager);
			jvmmonitor_logger.addHandler(h);
			// Config names map one step down in java.util.logging. For example, WARN becomes INFO,
			// so FINE debug records are dropped. An unknown name logs everything.
			if (lvl.compareToIgnoreCase("DEBUG") == 0) {
				jvmmonitor_logger.setLevel(Level.ALL);
			} else if (lvl.compareToIgnoreCase("INFO") == 0) {
				jvmmonitor_logger.setLevel(Level.FINE);
			} else if (lvl.compareToIgnoreCase("WARN") == 0) {
				jvmmonitor_logger.setLevel(Level.INFO);
			} else if (lvl.compareToIgnoreCase("ERROR") == 0) {
				jvmmonitor_logger.setLevel(Level.WARNING);
			} else if (lvl.compareToIgnoreCase("FATAL") == 0) {
				jvmmonitor_logger.setLevel(Level.SEVERE);
			} else {
				jvmmonitor_logger.setLevel(Level.ALL);
			}
		} catch (Throwable e) {
			System.out.println("Failed to open the jvmsaver.log : " + e);
		}
		// The console already showed these records, so they are replayed into the other handlers.
		for (int i = 0; i < lists.size(); i++) {
			// Publishing straight to a handler bypasses the logger's level check, so buffered
			// records below the configured level are skipped here.
			if (!jvmmonitor_logger.isLoggable(lists.get(i).getLevel())) {
				continue;
			}
			for (Handler h : jvmmonitor_logger.getHandlers()) {
				if (!(h instanceof ConsoleHandler)) {
					h.publish(lists.get(i));
				}
			}
		}
		lists.clear();

		// Set even if the file handler failed to open, so later messages are no longer buffered.
		JVMSaverLogger.opend = true;

	}

	/**
	 * JVM-SAVERの稼働統計ログを開きます。
	 */
	private static void openJVMSaverStat(JVMSaverConf conf) {

		// Declared outside the try so the catch can name the file being opened. It stays empty if
		// reading the configuration fails.
		String fname = "";
		try {
			int objRotationType = 0;
			String path = conf.getStringValue("path.log");
			int limit = conf.getIntValue("log.maxsize") * FileSizeFilter.KBYTES;
			int count = conf.getIntValue("log.count");
			int timePoint = conf.getIntValue("log.timerotation.point");
			int timeInterval = conf.getIntValue("log.timerotation.interval");
			int memoryRotationType = conf.getIntValue("log.rotation.jvmmemory");
			int runtimeRotationType = conf.getIntValue("log.rotation.jvmruntime");
			int threadRotationType = conf.getIntValue("log.rotation.jvmthread");
			int gcRotationType = conf.getIntValue("log.rotation.jvmgc");
			int rotationComm = conf.getIntValue("log.rotation.common");
			if (rotationComm != 0) {
				memoryRotationType = rotationComm;
				runtimeRotationType = rotationComm;
				threadRotationType = rotationComm;
				gcRotationType = rotationComm;
				// Only set outside Windows, and only when the common rotation is non-zero.
				if (JVMSaverMain.current_os.indexOf("windows") < 0) {
					objRotationType = rotationComm;
				}
			}

			Handler h;

			// Each statistics file is set up in turn. If one throws, the files after it are not
			// opened, and the error names the file that failed.
			fname = path + "jramemory%g.stat";
			if (memoryRotationType == 1) {
				h = new FileHandler(fname, limit, count, true);
			} else {
				h = new TimeFileHandler(fname, timeInterval, timePoint, count);
			}

			h.setFormatter(new JVMMemoryStatFormatter());
			memory_logger.addHandler(h);
			memory_logger.setLevel(Level.ALL);

			fname = path + "jrathread%g.stat";
			if (threadRotationType == 1) {
				h = new FileHandler(fname, limit, count, true);
			} else {
				h = new TimeFileHandler(fname, timeInterval, timePoint, count);
			}

			h.setFormatter(new JVMThreadStatFormatter());
			thread_logger.addHandler(h);
			thread_logger.setLevel(Level.ALL);

			fname = path + "jragc%g.stat";
			if (gcRotationType == 1) {
				h = new FileHandler(fname, limit, count, true);
			} else {
				h = new TimeFileHandler(fname, timeInterval, timePoint, count);
			}

			h.setFormatter(new JVMGCStatFormatter());
			gc_logger.addHandler(h);
			gc_logger.setLevel(Level.ALL);

			fname = path + "jraruntime%g.stat";
			if (runtimeRotationType == 1) {
				h = new FileHandler(fname, limit, count, true);
			} else {
				h = new TimeFileHandler(fname, timeInterval, timePoint, count);
			}

			h.setFormatter(new JVMRuntimeStatFormatter());
			runtime_logger.addHandler(h);
			runtime_logger.setLevel(Level.ALL);

		} catch (Throwable e) {
			Object[] args = new String[1];
			args[0] = fname;
			writeJVMSaverLog("syslog_10", args, e);
		}
	}

	/**
	 * Weblogic統計情報ログを開きます。
	 * 
	 * @param conf
	 * @param settings
	 */
	public static void openWeblogicStat(JVMSaverConf conf, List<JVMSaverSetting> settings) {
		boolean hasWeblogic = false;

		// The WebLogic statistics files are opened only if at least one setting has jvm.servertype
		// weblogic, in any case.
		for (JVMSaverSetting setting : settings) {
			String type = setting.getStringValue("jvm.servertype");
			if ("weblogic".equalsIgnoreCase(type)) {
				hasWeblogic = true;
				break;
			}
		}
		if (!hasWeblogic) {
			return;
		}

		String fname = "";
		try {
			String path = conf.getStringValue("path.log");
			int limit = conf.getIntValue("log.maxsize") * FileSizeFilter.KBYTES;
			int count = conf.getIntValue("log.count");
			int timePoint = conf.getIntValue("log.timerotation.point");
			int timeInterval = conf.getIntValue("log.timerotation.interval");
			int wmRotationType = conf.getIntValue("log.rotation.wlworkmanager");
			int tpRotationType = conf.getIntValue("log.rotation.wlthreadpool");
			int rotationComm = conf.getIntValue("log.rotation.common");
			if (rotationComm != 0) {
				wmRotationType = rotationComm;
				tpRotationType = rotationComm;
			}

			//Work Manager
			Handler h;

			fname = path + "wlworkmanager%g.stat";
			if (wmRotationType == 1) {
				h = new FileHandler(fname, limit, count, true);
			} else {
				h = new TimeFileHandler(fname, timeInterval, timePoint, count);
			}
			h.setFormatter(new WLWMStatFormatter());
			wlworkmanager_logger.addHandler(h);
			wlworkmanager_logger.setLevel(Level.ALL);

			//Thread Pool
			fname = path + "wlthreadpool%g.stat";
			if (tpRotationType == 1) {
				h = new FileHandler(fname, limit, count, true);
			} else {
				h = new TimeFileHandler(fname, timeInterval, timePoint, count);
			}
			h.setFormatter(new WLTPStatFormatter());
			wlthreadpool_logger.addHandler(h);
			wlthreadpool_logger.setLevel(Level.ALL);

		} catch (Throwable e) {
			Object[] args = new String[1];
			args[0] = fname;
			writeJVMSaverLog("syslog_10", args, e);
		}

	}
}
