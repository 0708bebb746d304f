/*
 * Samples thread statistics through a JMX thread MXBean and checks them for deadlocks and for a
 * thread-count limit. The constructor proxies the first Threading MBean found. get() builds a
 * fresh ThreadsInfo per bean, always with the live thread count. Only when thread.dl.check is 1
 * does it add peak, started and daemon counts, per-thread snapshots with CPU and user times, and
 * the ids of monitor-deadlocked threads. Each snapshot replaces the previous one in info and is
 * written to the thread stat log. analyze() then reads info, logs deadlocks and counts at or above
 * thread.count.threshold, and returns the outcome under ThreadKey.
 */
package com.zenlabex.jp.ha.jvmsaver.monitor;

import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverConf;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;
import com.zenlabex.jp.ha.jvmsaver.thread.MonitorThreadGroup;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Threadリソースの監視を行う。
 *
 */
public class ThreadMonitor implements IResourceMonitor {

	// ThreadMBeanのリスト
	private HashMap<String,ThreadMXBean> tmbeans;
	// スレッド情報
	private HashMap<String,ThreadsInfo> info;
	// 状態
	private HashMap<String, AnalyzeResult> status = new HashMap<String, AnalyzeResult>();
	// 設定情報
	private JVMSaverSetting setting;
	// ログ引数
	private Object[] arg = new Object[3];
	/**
	 * Used only to read change.count for the suffix of analyze's log messages.
	 */
	private JVMSaverConf  conf;
	
	public static final String ThreadKey = "Thread";
	
	/**
	 * コンストラクタ
	 * @param mc JMXコネクタ
	 * @param setting JVMSaver設定ファイル
	 * @param conf JVMSaver設定ファイル
	 * @throws MonitorException 例外
	 */
	public ThreadMonitor(IJVMSaverConnect mc, JVMSaverSetting setting, JVMSaverConf conf) throws MonitorException {

		assert (mc != null);
		assert (setting != null);
		assert (conf != null);
		
		MBeanServerConnection server = mc.getMBeanServerConnection();
		this.setting = setting;
		this.conf = conf;
		
		// ログ引数
		arg[0] = setting.getStringValue("jvm.name");
		
		// MBeanからThreadMXBeanを取得する。
		ObjectName threadName = null;
		try {
			threadName = new ObjectName("java.lang:type=Threading,*");
		} catch (MalformedObjectNameException e) {
			JVMSaverLogger.writeJVMSaverLog("thmonitor_err_001", arg, e);
			throw new MonitorException(e);			
		}
		
		try {
			// MBeanの検索
			Set mbeans = server.queryNames(threadName, null);
			
			// ThreadMBeanの取得
			if (mbeans != null) {
				tmbeans = new HashMap<String,ThreadMXBean>();
				Iterator it = mbeans.iterator();
				// An if, not a loop, so only the first matching name is proxied and tmbeans holds
				// at most one bean.
				if (it.hasNext()) {
					ObjectName objName = (ObjectName) it.next();
					ThreadMXBean tmbean
						= ManagementFactory.newPlatformMXBeanProxy(
								server, objName.getCanonicalName(),
								ThreadMXBean.class);
					tmbeans.put(objName.getCanonicalName(), tmbean);
				}
			}
		} catch (Throwable e) {
			// Throwable is caught, so Errors during proxy creation also become MonitorException.
			JVMSaverLogger.writeJVMSaverLog("thmonitor_err_002", arg, e);
			throw new MonitorException(e);
		}
		info = new HashMap<String,ThreadsInfo>();
	}

 	/**
	 * 情報取得を行う。
	 * @throws MonitorException 例外
	 */
 	@Override
 	public void get() throws MonitorException {
 		try {
 			getThreadInfo();
 		} catch (Throwable e) {
 			// 監視終了ならthrow
 			MonitorThreadGroup.checkMonitorStopped(e);
 			JVMSaverLogger.writeJVMSaverLog("thmonitor_err_003",arg);
 			throw new MonitorException(e);
 		}
 	}

	/**
	 * Thread情報の取得。
	 * 機能詳細
	 * @exception なし
	 */
	private void getThreadInfo() {
		assert(tmbeans != null);
		assert(info != null);
		
		// ThreadMBeanを走査
		Iterator it = tmbeans.keySet().iterator();
		while (it.hasNext()){
			String key = (String) it.next();

			// Thread情報
			ThreadsInfo thinfo = new ThreadsInfo();
			
			// ThreadMBeanの取得
			ThreadMXBean tmb = tmbeans.get(key);
			
			// スレッド数書き込み
			thinfo.threadCount = tmb.getThreadCount();
						
			// デッドロックチェックの設定がある場合のみチェック 1: 有効
			int dlperm =  setting.getIntValue("thread.dl.check");
			// With any value other than 1, peak, started and daemon counts stay 0 and deadlocks
			// stays empty, so analyze can flag only the thread count.
			if (dlperm == 1 ) {
				// ピークスレッド数
				thinfo.peakThreadCount = tmb.getPeakThreadCount();
				// 生成スレッド数
				thinfo.totalStartedThreadCount = tmb.getTotalStartedThreadCount();
				// デーモンスレッド数
				thinfo.daemonThreadCount = tmb.getDaemonThreadCount();
				// スレッドリストを一旦クリア
				thinfo.threadlist.clear();
				// スレッド情報取得
				try {
					// The Integer.MAX_VALUE depth asks for full stack traces. A thread that ended
					// after its id was read yields a null entry, which is logged with the current
					// thread count.
					long[] tids = tmb.getAllThreadIds();
					// findDeadlock runs only when at least one thread id was returned.
					if (tids.length > 0 ) {
						// すべての情報取得
						ThreadInfo[] tinfos = tmb.getThreadInfo(tids, Integer.MAX_VALUE);
						for (ThreadInfo ti: tinfos) {
							if (ti != null) {
								// ThreadMXBean reports CPU and user time in nanoseconds, or -1
								// when measurement is disabled or the thread is no longer alive.
								getThreadInfo(thinfo, ti, tmb.getThreadCpuTime(ti.getThreadId()),tmb.getThreadUserTime(ti.getThreadId()));
							} else {
								// IDに対して情報が取れなかった場合
								arg[1] = thinfo.threadCount;
								JVMSaverLogger.writeJVMSaverLog("thmonitor_err_006",arg);
							}
						}
						// デッドロックチェック
						findDeadlock(thinfo,tmb);
					}
				} catch (SecurityException e) {
					// スレッド情報取得の際にエラー
					JVMSaverLogger.writeJVMSaverLog("thmonitor_err_007",arg,e);
				}
			}
			// The snapshot is stored even after a SecurityException, holding whatever was gathered
			// before it.
			info.put(key,thinfo);
		}
		dump();
	}
	
	/**
	 * Threadの情報集計。
	 * 機能詳細
	 * @param thinfo 集計用バッファ
	 * @param ti Threadの情報一式
	 * @param ct CPUタイム
	 * @param ut ユーザータイム
	 * @exception なし
	 */
	private void getThreadInfo(ThreadsInfo thinfo, ThreadInfo ti,long ct,long ut) {
		ExtendThreadInfo et = new ExtendThreadInfo(ti,ct,ut);
		// Snapshots are keyed by thread id, so a repeated id replaces the earlier entry.
		thinfo.threadlist.put(ti.getThreadId(), et);
	}
	
	/**
	 * デッドロックの検索
	 * 機能詳細
	 * @param thinfo 集計用バッファ
	 * @param t ThreadMBean  
	 * @exception なし
	 */
	private void findDeadlock(ThreadsInfo thinfo,ThreadMXBean t) {
		// デッドロック用の配列をクリア
		thinfo.deadlocks.clear();
		// This returns null when no thread is deadlocked on object monitors; locks from
		// java.util.concurrent are not covered by this call.
		long[] tids = t.findMonitorDeadlockedThreads();
		if (tids == null) {
			return;
		}
		for (long tid : tids) {
			thinfo.deadlocks.add(Long.valueOf(tid));
		}
	}

	/**
	 * データ確認用
	 */
	public void dump() {
		Iterator it = info.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry m =(Map.Entry)it.next();
			arg[1] = m.getValue();
			JVMSaverLogger.writeJVMSaverStat(JVMSaverLogger.thread_logger,"threadlog_format",arg);
		}
	}
	
	/**
	 * 監視結果分析。
	 * 機能詳細
	 * @param error_count エラー回数
	 * @param monitor_status 分析状態。
	 * @return AnalyzeResultを返す
	 * @exception なし
	 */
	@Override
	public HashMap<String, AnalyzeResult> analyze(int error_count, int monitor_status) {
		assert(this.info != null);
		
		// 分析結果
		AnalyzeResult result = new AnalyzeResult();

		// 閾値取得
		long threadhold = setting.getLongValue("thread.count.threshold");
		// デッドロックのチェック
		Iterator it = info.entrySet().iterator();
		
		// When the JVM is not already in the error state, the message shows the next error count,
		// e.g. error_count 1 with change.count 3 gives ". error_count = 2/3".
		if (monitor_status != Monitor.jvm_state_error) {
			arg[2] = ". error_count = " + String.valueOf(error_count + 1) + "/" 
			+ String.valueOf(conf.getIntValue("change.count"));
		}else {
			arg[2] = "";
		}

		while (it.hasNext()) {
			Map.Entry m =(Map.Entry)it.next();
			ThreadsInfo ti = (ThreadsInfo)m.getValue();
			if ( ! ti.deadlocks.isEmpty() ) {
				String dl = "";
				for(int i = 0; i < ti.deadlocks.size();i++){
					// Ids are joined with a trailing comma, e.g. threads 12 and 15 give "12,15,".
					dl += Long.toString(ti.deadlocks.get(i).longValue());
					dl += ",";
				}
				
				this.arg[1] = dl;
				JVMSaverLogger.writeJVMSaverLog("thmonitor_err_004",arg);
					
				// 問題あり デッドロック
				result.setStatus(Monitor.jvm_state_error);
				if (!result.getReason().contains("Deadlock")) {
					// Reasons build up inside this call's fresh AnalyzeResult; "Deadlock " is
					// appended once even when several beans report deadlocks.
					result.setReason(result.getReason() + "Deadlock ");
				}
			}
			// 閾値の判定
			// 設定なしの場合はチェックしない。
			if (threadhold == 0) {
				// A zero threshold skips only the count check; the deadlock check above has
				// already run.
				continue;
			}
			// A count equal to the threshold counts as exceeded, e.g. 200 threads with a threshold
			// of 200.
			if ( ti.threadCount >= threadhold ) {
				this.arg[1] = Long.toString(ti.threadCount);
				JVMSaverLogger.writeJVMSaverLog("thmonitor_err_005",arg);
				
				// 問題あり Thread Count超え
				result.setStatus(Monitor.jvm_state_error);
				if (!result.getReason().contains("Cont")) {
					result.setReason(result.getReason() + "Count ");
				}
			}
		}
		// The status map is reused across calls, and this entry is replaced each time.
		status.put(ThreadMonitor.ThreadKey, result);
		return status;
	}
	
	/**
	 * 個別のスレッド情報
	 *
	 */
	public class ExtendThreadInfo {
		protected long cpuTime;
		protected long userTime;
		protected ThreadInfo tinfo;
		
		/**
		 * コンストラクタ<br>
		 * 機能詳細
		 * @param ti スレッド情報
		 * @param ct CPUタイム
		 * @param ut ユーザタイム
		 */
		public ExtendThreadInfo(ThreadInfo ti,long ct ,long ut) {
			cpuTime  = ct;
			userTime = ut;
			// The snapshot and both times are stored as given; the times may be -1 when
			// unavailable.
			tinfo    = ti;
		}
		
		/**
		 * CPUタイムの取得。
		 * @return CPUタイム
		 */
		public long getCpuTime() {
			return cpuTime;
		}
		
		/**
		 * スレッド情報の取得。
		 * @return スレッド情報
		 */
		public ThreadInfo getTinfo() {
			return tinfo;
		}
		
		/**
		 * ユーザタイムの取得。
		 * @return ユーザタイム
		 */
		public long getUserTime() {
			return userTime;
		}		
	}
	
	/**
	 * スレッドの情報をまとめるクラス
	 *
	 */
	public class ThreadsInfo {
		// スレッド数
		protected long threadCount;
		// ピーク Thread 数
		protected long peakThreadCount;
		// トータルスレッド数
		protected long totalStartedThreadCount;
		// デーモン数
		protected long daemonThreadCount;
		
		// デッドロック
		protected ArrayList<Long> deadlocks;
		// スレッド情報
		protected HashMap<Long,ExtendThreadInfo> threadlist =
			new HashMap<Long,ExtendThreadInfo>();
		
		/**
		 * コンストラクタ<br>
		 * 機能詳細
		 */
		public ThreadsInfo() {
			deadlocks = new ArrayList<Long>();
		}
		
		/**
		 * デーモンスレッド数の取得。
		 * @return デーモンスレッド数
		 */
		public long getDaemonThreadCount() {
			return this.daemonThreadCount;
		}
		
		/**
		 * デッドロック情報の取得。
		 * @return デッドロック情報
		 */
		public ArrayList<Long> getDeadlocks() {
			return this.deadlocks;
		}
		
		/**
		 * スレッドカウントの取得。
		 * @return スレッドカウント
		 */
		public long getThreadCount() {
			return this.threadCount;
		}
		
		/**
		 * スレッドの一覧の取得。
		 * @return スレッドの一覧
		 */
		public HashMap<Long,ExtendThreadInfo> getThreadlist() {
			return this.threadlist;
		}
	}
}
