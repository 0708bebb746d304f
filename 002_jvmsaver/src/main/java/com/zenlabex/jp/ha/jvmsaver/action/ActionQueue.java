/*
 * Builds and queues action records, one per JVM state measurement, each record holding the alert
 * data and the commands to run for that state. The constructor picks a log id, alert arguments and
 * commands by state, and reports the change through ClpLogWriter. A nonzero result from that
 * report runs the stop script; an exception from it halts the process. The setting's do_action
 * flag is shared state: the unknown and error branches use it, then reset it to 0.
 */
package com.zenlabex.jp.ha.jvmsaver.action;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.logger.ClpLogWriter;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.monitor.Monitor;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;
import com.zenlabex.jp.ha.jvmsaver.thread.MeasureThread;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Extends ConcurrentLinkedQueue, so threads can add and poll records without locking.
 */
public class ActionQueue extends ConcurrentLinkedQueue<ActionQueue.ActionQueueData> {
	private static final long serialVersionUID = 1L;

	/**
	 * ActionQueueData is a non-static inner class, so outside code needs an enclosing queue to
	 * create one; this method does not enqueue the record, and the caller must add it.
	 */
	public ActionQueueData getActionQueueData(MeasureThread.MeasureInfo state, JVMSaverSetting setting, String user_dir, String log_path, String pid, String gclog, Object[] args) {
		return new ActionQueueData(state, setting, user_dir, log_path, pid, gclog, args);
	}

	public class ActionQueueData {
		protected String jvm_name;
		protected int jvm_state;
		/**
		 * path[0] holds the state command and path[1] the down command; either stays null when its
		 * branch does not set it.
		 */
		protected String[] path = new String[2];
		protected Object[] args = null;
		protected String user_dir = null;
		protected String stdout = null;
		protected String stderr = null;
		protected String gclog = null;
		protected String pid = null;
		protected String log_path = null;
		/**
		 * Stays empty, with both alert arguments null, when no branch matches or the argument
		 * array is too short.
		 */
		protected String logId = "";
		protected String AlertArg1 = null;
		protected String AlertArg2 = null;

		public ActionQueueData(MeasureThread.MeasureInfo state, JVMSaverSetting setting, String user_dir, String log_path, String pid, String gclog, Object[] aqdargs) {
			// These asserts run only when assertions are enabled with -ea.
			assert (setting != null);
			assert (state.getStatus() == Monitor.jvm_state_unknown
					|| state.getStatus() == Monitor.jvm_state_error
					|| state.getStatus() == Monitor.jvm_state_normal
					|| state.getStatus() == Monitor.jvm_state_average_error || state
					.getStatus() == Monitor.jvm_state_average_normal);
			this.jvm_name = setting.getStringValue("jvm.name");

			this.jvm_state = state.getStatus();
			// Null user_dir, pid and gclog are stored as empty strings, so later string use sees
			// "" instead of null.
			if (user_dir != null) {
				this.user_dir = user_dir;
			} else {// null
				this.user_dir = "";
			}
			this.stdout = setting.getStringValue("jvm.stdout");
			this.stderr = setting.getStringValue("jvm.stderr");
			this.log_path = log_path;
			if (pid != null) {
				this.pid = pid;
			} else {
				this.pid = "";
			}
			if (gclog != null) {
				this.gclog = gclog;
			} else {
				this.gclog = "";
			}

			// The copy stops at the first null but keeps the input length, e.g. {a, null, c} gives
			// {a, null, null}.
			this.args = new Object[aqdargs.length];
			for (int i = 0; i < aqdargs.length; i++) {
				if (aqdargs[i] == null) {
					break;
				}
				this.args[i] = aqdargs[i];
			}

			if (this.jvm_state == Monitor.jvm_state_normal) {
				// With no arguments the constructor returns early: args is already copied, but
				// logId stays empty and path[0] stays null.
				if (aqdargs.length < 1) {
					return;
				}
				this.logId = "syslog_jvm_up";
				this.AlertArg1 = aqdargs[0].toString();
				this.AlertArg2 = "0";
				try {
					// A nonzero return runs the stop script without waiting for it and goes on, so
					// path[0] is still set.
					ClpLogWriter clw = new ClpLogWriter();
					int ret = clw.CallDll("CHANGE_NORMAL_MSG", setting
							.getStringValue("monname"));
					if (ret != 0) {
						JVMSaverLogger.writeJVMSaverLog("log_clplog_err_001", aqdargs);
						Runtime.getRuntime().exec(JVMSaverMain.path_stop_script);
					}

				} catch (Exception e) {
					JVMSaverLogger.writeJVMSaverLog("log_clplog_err_001", aqdargs, e);
					// Force termination
					Runtime.getRuntime().halt(8);
				}
				this.path[0] = setting.getStringValue("action.up.runcommand");
			} else if (this.jvm_state == Monitor.jvm_state_unknown) {
				if (aqdargs.length < 1) {
					return;
				}
				this.logId = "syslog_jvm_unknown";
				this.AlertArg1 = aqdargs[0].toString();
				this.AlertArg2 = "0";
				// A command is accepted when it is non-empty and is not a quoted string shorter
				// than 3 characters: a lone quote mark or two quote marks are rejected, while a
				// quoted name of one character is kept.
				if (0 != state.getCmdPath().length()
						&& (!(state.getCmdPath().startsWith("\"") && state.getCmdPath()
								.endsWith("\"")) || state.getCmdPath().length() >= 3)) {

					this.path[0] = state.getCmdPath();
				}
				// Only while do_action is 1 does an unknown or error state send the notification
				// and set the down command; resetting it to 0 means later records carry only
				// path[0] until the flag is set to 1 again.
				if (1 == setting.do_action) {
					try {
						ClpLogWriter clw = new ClpLogWriter();
						int ret = clw.CallDll("NOT_CONNECT_MSG",
								setting.getStringValue("monname"));
						if (ret != 0) {
							JVMSaverLogger.writeJVMSaverLog("log_clplog_err_001", aqdargs);
							Runtime.getRuntime().exec(JVMSaverMain.path_stop_script);
						}

					} catch (Exception e) {
						JVMSaverLogger.writeJVMSaverLog("log_clplog_err_001", aqdargs, e);
						// Force termination
						Runtime.getRuntime().halt(8);
					}
					this.path[1] = setting.getStringValue("action.down.runcommand");
					setting.do_action = 0;
				}
			} else if (this.jvm_state == Monitor.jvm_state_error) {
				// The error state needs two arguments, because the second one is both AlertArg2
				// and the reason passed to CallDll.
				if (aqdargs.length < 2) {
					return;
				}
				this.logId = "syslog_jvm_down";
				this.AlertArg1 = aqdargs[0].toString();
				this.AlertArg2 = aqdargs[1].toString();
				if (0 != state.getCmdPath().length()
						&& (!(state.getCmdPath().startsWith("\"") && state.getCmdPath()
								.endsWith("\"")) || state.getCmdPath().length() >= 3)) {
					// The reason is appended after a space, e.g. command "restart.sh" with reason
					// "heap" gives "restart.sh heap".
					this.path[0] = state.getCmdPath() + " " + state.getReason();
				}
				if (1 == setting.do_action) {
					try {
						ClpLogWriter clw = new ClpLogWriter();
						int ret = clw.CallDll("CHANGE_ABNORMAL_MSG", setting
								.getStringValue("monname"),
								aqdargs[1].toString());
						if (ret != 0) {
							JVMSaverLogger.writeJVMSaverLog("log_clplog_err_001", aqdargs);
							Runtime.getRuntime().exec(JVMSaverMain.path_stop_script);
						}

					} catch (Exception e) {
						JVMSaverLogger.writeJVMSaverLog("log_clplog_err_001", aqdargs, e);
						// Force termination
						Runtime.getRuntime().halt(8);
					}
					this.path[1] = setting.getStringValue("action.down.runcommand");
					setting.do_action = 0;
				}
			} else if (this.jvm_state == Monitor.jvm_state_average_error) {
				// This branch is not gated by do_action, so every average-error record notifies,
				// always with "Queue" as the detail.
				if (aqdargs.length < 1) {
					return;
				}
				try {
					this.logId = "syslog_jvm_down";
					this.AlertArg1 = aqdargs[0].toString();
					this.AlertArg2 = "Queue";
					ClpLogWriter clw = new ClpLogWriter();
					int ret = clw
							.CallDll("WL_CHANGE_ABNORMAL_MSG", setting
									.getStringValue("monname"),
									"Queue");
					if (ret != 0) {
						JVMSaverLogger.writeJVMSaverLog("log_clplog_err_001", aqdargs);
						Runtime.getRuntime().exec(JVMSaverMain.path_stop_script);
					}

				} catch (Exception e) {
					JVMSaverLogger.writeJVMSaverLog("log_clplog_err_001", aqdargs, e);
					// Force termination
					Runtime.getRuntime().halt(8);
				}
				// The average states read their commands from the wl.* keys and leave path[1]
				// null.
				this.path[0] = setting.getStringValue("wl.action.down.runcommand.average");

			} else if (this.jvm_state == Monitor.jvm_state_average_normal) {
				if (aqdargs.length < 1) {
					return;
				}
				this.logId = "syslog_jvm_up";
				this.AlertArg1 = aqdargs[0].toString();
				this.AlertArg2 = "0";
				try {
					ClpLogWriter clw = new ClpLogWriter();
					int ret = clw.CallDll("WL_CHANGE_NORMAL_MSG", setting
							.getStringValue("monname"));
					if (ret != 0) {
						JVMSaverLogger.writeJVMSaverLog("log_clplog_err_001", aqdargs);
						Runtime.getRuntime().exec(JVMSaverMain.path_stop_script);
					}

				} catch (Exception e) {
					JVMSaverLogger.writeJVMSaverLog("log_clplog_err_001", aqdargs, e);
					// Force termination
					Runtime.getRuntime().halt(8);
				}
				this.path[0] = setting.getStringValue("wl.action.up.runcommand.average");
			}

		}

		/**
		 * Valid indexes are 0 and 1, and the result may be null; any other index throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public String getCmdPath(int index) {
			return path[index];
		}
	}
}
