/*
 * Runs one collection pass over a set of resource monitors on its own thread, then merges their
 * verdicts into one status map and a comma-separated list of failing resource names. Each row of
 * the resource array holds an IResourceMonitor in column 0 and its display name in column 1. The
 * constructor registers with the sync object and run deregisters in its finally block, so a waiter
 * on that object can count finished passes. analyze only evaluates after a successful run, because
 * only run sets result to true and fills the log arguments.
 */
package com.zenlabex.jp.ha.jvmsaver.monitor;

import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMeasureException;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMonitorException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;
import com.zenlabex.jp.ha.jvmsaver.thread.ISync;
import com.zenlabex.jp.ha.jvmsaver.thread.MeasureThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 監視スレッドクラス。
 * 監視情報を取得して、その解析結果を管理する。
 */
public class Monitor extends Thread {

	/**
	 * Monitoring states. analyze counts error, average error and unknown as failures.
	 */
	public static final int jvm_state_error = 0;
	public static final int jvm_state_normal = 1;
	public static final int jvm_state_average_error = 2;
	public static final int jvm_state_average_normal = 4;
	public static final int jvm_state_unknown = -1;
	public static final int jvm_state_init =8;

	/** 監視結果 */
	private HashMap<String, AnalyzeResult> status
											= new HashMap<String, AnalyzeResult>();
	private JVMSaverSetting setting;

	/** Threadの同期オブジェクト */
	private ISync  sync;

	/** 監視対象情報を管理するオブジェクト */
	private Object [][] resource = null;

	/** 取得した情報をログに書き込む際のパラメータ */
	private Object[] arg;

	/** 監視動作(JVM情報の取得)動作結果 */
	private Boolean result = false;

	/** MBean取得失敗に関するログ出力制御フラグ */
	private boolean monitorExceptionLog = true;

	/** 監視スレッドに関する情報を管理するオブジェクト */
	private MeasureThread thread;

	private int error_count;

	private int monitor_status;

	/**
	 * addSync is called here, before the thread starts, so the count already includes this monitor
	 * when run later calls delSync.
	 */
	public Monitor( ISync sync, JVMSaverSetting setting, Object [][] resource, MeasureThread thread, boolean exceptionLog, int error_count, int monitor_status) {
		this.arg = new Object[4];
		this.sync = sync;
		this.setting = setting;
		this.resource = resource;
		this.error_count = error_count;
		this.monitor_status = monitor_status;
		this.sync.addSync();
		synchronized(result) {
			result = false;
		}
		this.thread  = thread;
		this.monitorExceptionLog = exceptionLog;
	}

	/**
	 * 監視スレッドの開始メソッド
	 * 情報を取得して、その結果を保持しておく。
	 */
	@Override
	public void run() {
		assert (resource != null);
		arg[0] = setting.getStringValue("jvm.name");
		arg[1] =  this.thread.getName();
		JVMSaverLogger.writeJVMSaverLog("monitor_001", arg);

		// Any exception from one resource's get ends the loop, so later resources are not read and
		// result stays false, which makes analyze skip all evaluation.
		try {
			for (int i=0;i<resource.length;i++) {
				((IResourceMonitor)resource[i][0]).get();
			}
			synchronized(result) {
				result = true;
			}
			JVMSaverLogger.writeJVMSaverLog("monitor_002", arg);
		} catch (MonitorException e) {
			// 監視例外の場合
			if (monitorExceptionLog) {
				JVMSaverLogger.writeJVMSaverLog("monitor_003", arg, e);
			} else {
				JVMSaverLogger.writeJVMSaverLog("monitor_003", arg);
			}
		} catch (StopMonitorException mse) {
			// 監視停止例外の場合
			JVMSaverLogger.writeJVMSaverLog("monitor_002", arg);
		} catch (StopMeasureException mse) {
			// 測定停止例外の場合
			JVMSaverLogger.writeJVMSaverLog("monitor_002", arg);
		} finally {
			// どの場合であってもカウンタを減らす。
			sync.delSync();
		}
	}

	/**
	 * 監視処理の実行結果を返すメソッド
	 */
	public boolean getMeasureResult() {
		boolean ret;
		synchronized(result) {
			ret = result;
		}
		return ret;
	}

	/**
	 * 監視情報を解析するメソッド
	 */
	public HashMap<String, AnalyzeResult> analyze(StringBuffer sb) {
		assert (resource != null);

		//取得したメトリックの初期化
		AnalyzeResult as = new AnalyzeResult();
		// Every monitored field name gets the same default AnalyzeResult instance, so a field that
		// no resource reports this time keeps the default rather than an earlier value.
		ArrayList<String> monitorfield = this.thread.getMonitorField();
		for(int i = 0; i < monitorfield.size(); i++){
			this.status.put(monitorfield.get(i), as);
		}

		// The caller's buffer is reused, so it is emptied first; on the early return it stays
		// empty.
		if(sb.length() > 0) {
			sb.delete(0, sb.length());
		}
		if ( !result ) {
			sb.append("");
			return this.status;
		}

		//　情報を解析・出力
		JVMSaverLogger.writeJVMSaverLog("monitor_004", arg);

		// 前処理
		int ret = jvm_state_normal;

		// ret ends as the status of the last failing resource; e.g. if Heap and Queue both fail,
		// sb becomes "Heap,Queue," and ret takes Queue's status.
		for (int i=0; i<resource.length; i++) {
			int qret = jvm_state_normal;
			Iterator<String> itr = null;
			HashMap<String, AnalyzeResult> monitor_status;
			monitor_status = ((IResourceMonitor) resource[i][0]).analyze(this.error_count, this.monitor_status);
			itr = monitor_status.keySet().iterator();
			while(itr.hasNext()){
				String key = itr.next();
				this.status.put(key, monitor_status.get(key));
				// Normal, averaged-normal and init keep qret normal; any other status is a failure.
				int st = monitor_status.get(key).getStatus();
				if (st != jvm_state_normal && st != jvm_state_average_normal && st != jvm_state_init) {
					qret = st;
				}
			}
			if ( jvm_state_normal != qret ) {
				sb.append((String)resource[i][1] + ",");
				ret = qret;
			}
		}

		// arg[1] held the thread name from run; it now carries the overall status, and the name
		// moves to arg[3].
		arg[1] = ret;
		// ret differs from normal only when at least one name and comma were appended, so this
		// never trims an empty buffer; "Heap,Queue," becomes "Heap,Queue".
		if ( ret != jvm_state_normal ) {
			sb.deleteCharAt(sb.length()-1);
		}
		arg[2] = sb.toString();
		arg[3] =  this.thread.getName();
		JVMSaverLogger.writeJVMSaverLog("monitor_005", arg);
		return this.status;
	}

}
