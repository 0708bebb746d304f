/*
 * Reads uptime, start time, system properties and input arguments from every runtime MXBean found
 * over a JMX connection. When a memory command (gap_chk) is set, it also runs that command for the
 * monitored process id and parses the CSV output into per-process memory figures. get() fills info
 * and the static rtinfos table. analyze() then compares those figures with a configured threshold
 * and reports a Vmsize result, or reports only a HandShake result when gap_chk is null. The start
 * time reaches other threads through setting.notifyObj, and the static getRuntimeInfo methods read
 * the last snapshot stored for a setting.
 */
package com.zenlabex.jp.ha.jvmsaver.monitor;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.action.Action;
import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.FileSizeFilter;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverConf;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;
import com.zenlabex.jp.ha.jvmsaver.thread.MonitorThreadGroup;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * ランタイムリソースの監視を行う。
 *
 */
public class RuntimeMonitor implements IResourceMonitor {

	// RuntimeMBeanのリスト
	private HashMap<String,RuntimeMXBean> rtmbeans;
	// ランタイム情報
	private HashMap<String,RuntimeInfo> info;
	// 状態
	private HashMap<String, AnalyzeResult> status = new HashMap<String, AnalyzeResult>();
	
	// 設定情報
	private JVMSaverConf  conf;
	// 設定情報
	private JVMSaverSetting setting;
	
	// OS情報
	private String current_os;
	// ログ引数
	private Object[] arg = new Object[5];
	
	// メモリ使用量取得コマンド
	private String gap_chk;
	// メモリ使用量プロセスID
	private String pid;
	
	// 小数フォーマット
	private DecimalFormat fmt = new DecimalFormat("#");
	/**
	 * Shared by every RuntimeMonitor in the JVM and keyed by setting, so each setting keeps only
	 * its latest RuntimeInfo; Hashtable synchronizes each single call for readers on other
	 * threads.
	 */
	private static Hashtable<JVMSaverSetting,RuntimeInfo> rtinfos = new Hashtable<JVMSaverSetting,RuntimeInfo>();

	/**
	 * Becomes true after the first pass of getRuntime. It stops the one-time debug log of
	 * properties and arguments, and when gap_chk is null it cuts later passes short right after
	 * uptime is read.
	 */
	private boolean write_rtinfo = false;
	
	// HP-UX
	private static final String os_hpux = "hp";
	
	// Until the first denied property read is logged.
	private boolean bln = true;
	
	// VmsizeとHandShakeのkey
	public static final String VmsizeKey = "Vmsize";
	public static final String HandShakeKey = "HandShake";
	
	/**
	 * コンストラクタ
	 * @param mc JMXコネクタ
	 * @param setting JVMSaver設定ファイル
	 * @param gap_chk コマンド
	 * @throws MonitorException 例外
	 */
	public RuntimeMonitor(IJVMSaverConnect mc, JVMSaverSetting setting, String gap_chk) throws MonitorException {

		// These asserts run only when assertions are enabled; otherwise a null mc fails at
		// getMBeanServerConnection below.
		assert (mc != null);
		assert (setting != null);
		
		this.conf = JVMSaverMain.conf;
		this.current_os = JVMSaverMain.current_os;
		this.gap_chk    = gap_chk;
		
		MBeanServerConnection server = mc.getMBeanServerConnection();
		this.setting = setting;
		
		// ログ引数
		arg[0] = setting.getStringValue("jvm.name");
		
		// MBeanからRuntimeMXBeanを取得する。
		ObjectName runtimeName = null;
		try {
			// The trailing ",*" makes this a pattern, so queryNames matches runtime MBean names
			// that carry extra key properties too.
			runtimeName = new ObjectName("java.lang:type=Runtime,*");
		} catch (MalformedObjectNameException e) {
			JVMSaverLogger.writeJVMSaverLog("rtmonitor_err_001", arg, e);
			throw new MonitorException(e);
		}
		
		try {
			// ランタイムMBeanの取得
			Set mbeans = server.queryNames(runtimeName, null);
			
			// RuntimeMBeanの取得
			if (mbeans != null) {
				// rtmbeans is created only when queryNames returns a set, and each name gets its
				// own typed proxy keyed by its canonical name.
				rtmbeans = new HashMap<String,RuntimeMXBean>();
				Iterator it = mbeans.iterator();
				while (it.hasNext()){
					ObjectName objName = (ObjectName) it.next();
					RuntimeMXBean rt
						= ManagementFactory.newPlatformMXBeanProxy(
								server, objName.getCanonicalName(),
								RuntimeMXBean.class);
					rtmbeans.put(objName.getCanonicalName(), rt);
				}
			}
			// Any failure while building proxies aborts construction with MonitorException, so
			// every constructed monitor has a non-null info map.
			info = new HashMap<String,RuntimeInfo>();
		} catch (Exception e) {
			JVMSaverLogger.writeJVMSaverLog("rtmonitor_err_002", arg, e);
			throw new MonitorException(e);
		}
	}

 	/**
	 * 情報取得を行う。
	 * @throws MonitorException 例外
	 */
 	@Override
 	public void get() throws MonitorException {
 		try {
 			// Only Exception subclasses are logged and wrapped here; an Error from the proxy
 			// passes through unchanged.
 			getRuntime();
 		} catch (Exception e) {
 			// 監視終了ならthrow
			MonitorThreadGroup.checkMonitorStopped(e);
			JVMSaverLogger.writeJVMSaverLog("rtmonitor_err_003", arg);
			// 例外をthrow
			throw new MonitorException(e);
		}
 	}

	/**
	 * Runtime情報取得。
	 * 機能詳細
	 * @exception なし
	 */
	private void getRuntime() {
		assert(rtmbeans != null);
		assert(info != null);
		
		// RuntimeMBeanを走査
		Iterator it = rtmbeans.keySet().iterator();
		while (it.hasNext()){
			String key1 = (String) it.next();
			RuntimeMXBean rt = rtmbeans.get(key1);
			
			String key2 = rt.getName();
			// The pid is the text before the first "@" of the runtime name, e.g. "4321@node1"
			// gives "4321"; it is kept in a field because getCHeap reads it.
			this.pid = key2.substring(0, key2.indexOf("@"));
			
			// キーの作成
			String key = key1 + "_" + key2;
			RuntimeInfo rtinfo = new RuntimeInfo();
			
			// 稼働時間
			rtinfo.upTime = rt.getUptime();
			
			// With gap_chk null, every pass after the first stops here, so only uptime is read and
			// nothing is stored.
			if (null == gap_chk && write_rtinfo) {
				return;
			}
			rtinfo.name  = key2;

			// 起動時間の取得
			rtinfo.startTime   = rt.getStartTime();
			
			// Setting the start time while holding notifyObj's monitor and then calling notify
			// wakes one thread waiting on that object, which can then read
			// runtimeResouceStartTime.
			synchronized(this.setting.notifyObj) {
				setting.runtimeResouceStartTime = rtinfo.startTime;
				this.setting.notifyObj.notify();
			}
			
			// システムプロパティの取得
			try {
				rtinfo.systemProperties = rt.getSystemProperties();
				rtinfo.inputArgs        = rt.getInputArguments();
				
				// Properties are joined as "key = value:" pairs in map order, e.g. a=1 and b=2
				// give "a = 1:b = 2:", and logged together with the argument list on the first
				// pass only.
				if (!write_rtinfo) {
					String s2 = "";
					Set<String> names = rtinfo.systemProperties.keySet();
					for (String s : names) {
						s2 += s + " = " + rtinfo.systemProperties.get(s) + ":";
					}
					this.arg[1] = s2;
					
					s2 = rtinfo.inputArgs.toString();
					this.arg[2] = s2;

					JVMSaverLogger.writeJVMSaverLog("rtmonitor_dbg_001", this.arg);
				}
			} catch (SecurityException e) {
				// Nulling both fields makes getGclog return "" and makes getRuntimeInfo skip
				// user.dir; bln limits the log to one message per monitor.
				rtinfo.systemProperties = null;
				rtinfo.inputArgs        = null;
				if (bln) {
					bln = false;
					JVMSaverLogger.writeJVMSaverLog("rtmonitor_err_009", this.arg, e);
				}
			}
			
			// Without a memory command, the first pass sets write_rtinfo and returns before
			// storing anything, so info and rtinfos stay empty and dump is not reached.
			if (null == gap_chk) {
				write_rtinfo = true;
				return;
			}
			
			// メモリ使用量を取得
			getCHeap(rtinfo);
				
			// 情報を追加
			info.put(key, rtinfo);
			// The same object goes into both maps; with several runtime beans, rtinfos ends up
			// holding the last one handled for this setting.
			rtinfos.put(setting, rtinfo);
		}
		
		// Reached only when gap_chk is set, because the handshake path returns inside the loop.
		write_rtinfo = true;
		// データ確認用
		dump();
		
	}
	
	/**
	 * プロセス毎のCHEAPメモリの取得。
	 * 機能詳細
	 * @param rtinfo 取得した情報の格納先
	 * @exception なし
	 */
	private void getCHeap(RuntimeInfo rtinfo) {
		assert(rtinfo.cHeap !=  null);
		// Emptying the map first means it holds only records parsed in this run.
		rtinfo.cHeap.clear();
		
		// ログ出力（メモリ使用量取得開始）
		JVMSaverLogger.writeJVMSaverLog("rtmonitor_001", arg);
		
		// コマンド実行 pidが設定されているときのみ
		if ( pid != null && pid.length() > 0 ) {
			// The command receives three arguments in a fixed order: the command itself, the
			// configured process name, then the pid.
			String[] cmd = new String[3];
			cmd[0] = gap_chk;
			cmd[1] = setting.getStringValue("jvm.processname");	// プロセスの設定
			cmd[2] = pid;
			Action ac = new Action(setting.getStringValue("jvm.name"),cmd);
			ac.start();
			try {
				// Waits at most action.wait seconds, converted to milliseconds; if the wait itself
				// throws, the run ends with cHeap empty.
				ac.join(this.conf.getIntValue("action.wait") * 1000 );
			} catch (Throwable e) {
				JVMSaverLogger.writeJVMSaverLog("rtmonitor_err_006", arg , e);
				return ;
			}
			// TIMEOUT?
			if ( ac.isAlive() != true ) {
				String stdout = ac.getStdout();
				String stderr = ac.getStderr();
				// Empty stdout ends the run with nothing recorded, while stderr next to non-empty
				// stdout is only logged and parsing continues.
				if ( stdout == null || stdout.length() == 0 ) {
					// 情報が取れなかった詳細情報（標準エラーを出力）
					arg[1] = stderr;
					JVMSaverLogger.writeJVMSaverLog("rtmonitor_err_007" , arg);
					return ;
				} else if ( stderr != null && stderr.length() > 0 ) {
					// エラーが出力されている場合は詳細情報（標準エラーを出力）
					arg[1] = stderr;
					JVMSaverLogger.writeJVMSaverLog("rtmonitor_err_007" , arg);
				}

				// 情報のパース
				String[] gaps = stdout.split(System.getProperty("line.separator"));
				for (int i = 0 ; i < gaps.length ; i++ ) {
					try{
						String[] gap = gaps[i].split(",");
						// Fields are counted from the end: for "a,b,c,d,e,f", pid comes from "b"
						// and gap from "c". A line with fewer than six fields stops the whole
						// parse, keeping records already added.
						if (gap.length < 6){
							// フォーマットに不具合
							arg[1] = gaps[i];
							JVMSaverLogger.writeJVMSaverLog("rtmonitor_err_008" , arg);
							return;
						}
						ProcessCHeapInfo ci =  new ProcessCHeapInfo();
						ci.gap      = Double.parseDouble(gap[gap.length-4]);
						ci.pid      = Long.parseLong(gap[gap.length-5]);
						// プロセス名取得 1レコードにつき1つ
						ci.name = setting.getStringValue("jvm.processname");
						
						// Records are keyed by pid text, so a later line with the same pid
						// replaces an earlier one.
						rtinfo.cHeap.put(Long.toString(ci.pid),ci);
					} catch ( Throwable e) {
						// フォーマットに不具合(詳細情報出力)
						arg[1] = stdout;
						arg[2] = stderr;
						// A number that fails to parse logs the full stdout and stderr, then moves
						// on to the next line.
						JVMSaverLogger.writeJVMSaverLog("rtmonitor_err_005" , arg, e);
					}
				}
			} else {
				// TIMEOUTエラー
				JVMSaverLogger.writeJVMSaverLog("rtmonitor_err_006" , arg);
			}
		}
	}
	
	/**
	 * Runtime情報出力
	 */
	private void dump() {
		// JVM名を書き込む
		this.arg[0] = setting.getStringValue("jvm.name");
		Iterator it = info.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry m =(Map.Entry)it.next();
			// Writes one stat line per stored entry, passing the RuntimeInfo object itself as
			// arg[1] to the format.
			this.arg[1] = m.getValue();
			JVMSaverLogger.writeJVMSaverStat(JVMSaverLogger.runtime_logger,"runtimelog_format",this.arg);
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
		AnalyzeResult result;

		// In handshake mode a new empty result goes under HandShakeKey with no checks; each call
		// creates a fresh AnalyzeResult, so reasons never carry over.
		if (null == gap_chk) {
			result = new AnalyzeResult();
			status.put(RuntimeMonitor.HandShakeKey, result);
			return this.status;
		}
		result = new AnalyzeResult();
		// The result is stored before the threshold test, so the early return for a zero threshold
		// still yields a Vmsize entry.
		status.put(RuntimeMonitor.VmsizeKey, result);

		// The threshold is memory.cheap.threshold when current_os contains os_hpux and
		// memory.vmsize.threshold otherwise; a value of 0 turns the check off.
		double threadhold;
		// HP-UXか判定
		if (current_os.indexOf(os_hpux) >= 0 ) {
			// 閾値取得
			threadhold = setting.getLongValue("memory.cheap.threshold");
		} else {
			// 閾値取得
			threadhold = setting.getLongValue("memory.vmsize.threshold");
		}

		// 設定なしの場合はチェックしない。
		if (threadhold == 0 ) {
			return status;
		}
		
		// MBまで
		threadhold *= FileSizeFilter.MBYTES;
		
		// 閾値の判定とレポート
		Iterator it = this.info.entrySet().iterator();
		// At this point the threshold has been multiplied by FileSizeFilter.MBYTES, so a setting
		// of 512 is compared as 512 × MBYTES against each record's gap.
		while (it.hasNext()) {
			Map.Entry m =(Map.Entry)it.next();
			RuntimeInfo info = (RuntimeInfo)m.getValue();
			Map<String,ProcessCHeapInfo> ar = info.getCHeap();
			// key毎にレポート判定
			Iterator it2 = ar.keySet().iterator();
			while(it2.hasNext()){
				String k = (String)it2.next();
				ProcessCHeapInfo d = ar.get(k);
				// HP-UXかどうかで判定式が違う。逆転
				boolean bln = (current_os.indexOf(os_hpux) >= 0);
				// 閾値を超えた場合のログ
				if (bln && (threadhold >= d.gap) || ( ! bln && threadhold <= d.gap )) {
					this.arg[0] = setting.getStringValue("jvm.name");
					this.arg[1] = d.name;
					// The "#" pattern prints the gap with no fraction digits, rounding half-even,
					// e.g. 2048.7 becomes "2049".
					this.arg[2] = this.fmt.format(d.gap);
					this.arg[3] = d.pid;
					JVMSaverLogger.writeJVMSaverLog("rtmonitor_err_004",this.arg);
					
					// 問題あり
					result.setStatus(Monitor.jvm_state_error);
					// The reason is set to "Vmsize" once, however many records exceed the
					// threshold.
					if (!result.getReason().contains("Vmsize")) {
						result.setReason("Vmsize");
					}
				}
			}
		}
		status.put(RuntimeMonitor.VmsizeKey, result);
		return status;
	}
	
	/**
	 * RuntimeInfo内のCHEAPメモリ情報用クラス
	 *
	 */
	public class ProcessCHeapInfo  {
		/** プロセス名 */
		protected String name;
		/** プロセスID */
		protected long   pid;
		/** メモリ使用量 */
		protected double gap;

		/**
		 * 名前を取得する。
		 * @return プロセス名
		 */
		public String getName() {
			return this.name;
		}
		
		/**
		 * プロセスIDを取得する。
		 * @return プロセスID
		 */
		public long getPid() {
			return this.pid;
		}
		
		/**
		 * メモリ使用量を取得する。
		 * @return メモリ使用量
		 */
		public double getGap() {
			return this.gap;
		}
	}

	/**
	 * ランタイム情報クラス
	 *
	 */
	public class RuntimeInfo  {
		// マシン名
		protected String name = null;
		// 起動時刻
		protected long startTime = 0;
		// 稼働時間
		protected long upTime = 0;
		// CHEAPメモリ情報（キーはpid）
		protected Map<String,ProcessCHeapInfo> cHeap =
			new HashMap<String,ProcessCHeapInfo>();
		// システムプロパティ
		protected Map<String,String> systemProperties;
		// 起動引数(-Xverbosegc:file=,-Xloggc:)
		protected List<String> inputArgs;
		
		/**
		 * CHEAPメモリ情報を取得する。
		 * @return CHEAPメモリ情報
		 */
		public Map<String,ProcessCHeapInfo> getCHeap() {
			// Returns the map itself rather than a copy, so a caller's changes are seen by analyze
			// and getRuntimeInfo.
			return this.cHeap;
		}
		
		/**
		 * 名前を取得。
		 * @return 名前
		 */
		public String getName() {
			return this.name;
		}
		/**
		 * スタートタイムを取得。
		 * @return スタートタイム
		 */
		public long getStartTime() {
			return this.startTime;
		}
		/**
		 * システムプロパティを取得。
		 * @return システムプロパティ
		 */
		public Map<String,String> getSystemProperties() {
			return this.systemProperties;
		}
		/**
		 * UPタイムを取得。
		 * @return UPタイム
		 */
		public long getUpTime() {
			return this.upTime;
		}
		
		/**
		 * ログファイル名を取得
		 * @return ログファイル名
		 * @throws なし
		 */
		public String getGclog() {
			// inputArgs is null after a denied property read, so the result is "" instead of an
			// exception.
			if ( this.inputArgs == null ) {
				return "";
			}
			Iterator<String>it = this.inputArgs.iterator();
			while(it.hasNext()){
				String s = it.next();
				// The first argument with either prefix wins, e.g. "-Xloggc:gc.log" gives
				// "gc.log".
				if(s.startsWith("-Xverbosegc:file=")) {
					return s.substring("-Xverbosegc:file=".length());
				} else if (s.startsWith("-Xloggc:")) {
					return s.substring("-Xloggc:".length());
				}
			}
			return "";
		}
	}

	/**
	 * RuntimeInfoの情報取得
	 * @param setting JVM定義
	 * @return RuntimeInfo
	 */
	public static RuntimeInfo getRuntimeInfo(JVMSaverSetting setting) {
		// Returns null until a full getRuntime pass with gap_chk set has stored a snapshot for
		// this setting.
		return rtinfos.get(setting);
	}
	
	/**
	 * ディレクトリ、gcログ、pidの取得。
	 * @param setting JVM定義
	 * @param dir ディレクトリ
	 * @param gclog ログ名
	 * @param pid プロセスID
	 */
	public static void getRuntimeInfo(JVMSaverSetting setting, StringBuffer dir, StringBuffer gclog ,StringBuffer pid) {
		// 一旦初期化
		if (dir.length() > 0) dir.delete(0, dir.length());
		// All three buffers are emptied first, so when no snapshot exists the caller gets empty
		// values, not stale ones.
		if (gclog.length() > 0) gclog.delete(0, gclog.length());
		if (pid.length() > 0) pid.delete(0, pid.length());
		
		RuntimeInfo rt = rtinfos.get(setting);
		if (rt == null) return;
		
		Map<String,String> sp = rt.getSystemProperties();
		if (sp != null) {
			String d = sp.get("user.dir");
			if (d != null) dir.append(d);
		}
		
		String gc = rt.getGclog();
		if (gc != null) gclog.append(gc);
		
		Map<String,ProcessCHeapInfo>gap = rt.getCHeap();
		if (gap != null) {
			Iterator it = gap.entrySet().iterator();
			// Only one entry is read; HashMap order is unspecified, so with several pids any one
			// of them may be returned.
			if (it.hasNext()){
				Map.Entry entry = (Map.Entry) it.next();
				ProcessCHeapInfo info = (ProcessCHeapInfo)entry.getValue();
				pid.append(Long.toString(info.getPid()));
			}
		}
	}
	
}
