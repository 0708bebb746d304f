/*
 * Reads WebLogic thread pool and work manager counters over a JMX connection and judges whether
 * requests are piling up. get finds the thread pools through ServerRuntime and the work managers
 * named in wl.work.manager. It snapshots each one, hands the snapshot to the moving-average thread
 * and writes it to the stat logs. Snapshots live in static maps keyed by setting, so they survive
 * a reconnect that builds a new instance. analyze compares each snapshot with the one from the
 * previous get and returns a single WorkManagerQueue result, which becomes an error when any
 * threshold or growth check trips.
 */
package com.zenlabex.jp.ha.jvmsaver.monitor;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverConf;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;
import com.zenlabex.jp.ha.jvmsaver.thread.MonitorThreadGroup;
import com.zenlabex.jp.ha.jvmsaver.thread.QueueAverageMeasureThread;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * ワークマネージャの状態を監視するクラス。
 * ワークマネージャの情報を取得して状態判定する。
 */
public class QueueMonitor implements IResourceMonitor {
  
  /** ワークマネージャの名前 */
  private HashSet<ObjectName> objNameWM;
  /**
   * Holds the thread pool MBean names from every ServerRuntime; they are rebuilt on each discovery
   * attempt and kept unchanged once the retries are used up.
   */
  private HashSet<ObjectName> objNameTP;
  
  /** 前回取得したワークマネージャの値 */
  private HashMap<String,WorkManagerInfo> wmLast;
  /**
   * Holds the latest work manager snapshot per setting, keyed as application name, underscore,
   * work manager name. The map is static so that a new instance for the same setting after a
   * reconnect finds the values read before it.
   */
  private static Hashtable<JVMSaverSetting, HashMap<String,WorkManagerInfo>>
  														wmInfo = new Hashtable<JVMSaverSetting, HashMap<String,WorkManagerInfo>>();
  
  /** 前回取得したスレッドプールの値 */
  private HashMap<String,ThreadPoolInfo> tpLast;
  /**
   * Holds the latest thread pool snapshot per setting, keyed by the pool's Name attribute, and is
   * shared across instances like wmInfo.
   */
  private static Hashtable<JVMSaverSetting, HashMap<String,ThreadPoolInfo>>
    													tpInfo = new Hashtable<JVMSaverSetting, HashMap<String,ThreadPoolInfo>>();
  
  /** 再接続したかを判断するフラグ */
  private boolean reconnected = false;
  
  /** 監視結果 */
  private HashMap<String, AnalyzeResult> status = new HashMap<String, AnalyzeResult>();
  
  private JVMSaverSetting setting;
  private MBeanServerConnection server;
  
  /** 取得した情報をログに書き込む際のパラメータ */
  private Object[] arg = new Object[7];
  
  /** サーバランタイムのMBeanを検索するためのObjectName */
  private ObjectName objNameServer = null;
  
  /** キュー再取得のリトライ数 */
  private int retryNumber = 0;
  
  /**
   * Receives every snapshot that getQueue reads.
   */
  private QueueAverageMeasureThread averageMeasure;
  
  /**
   * Supplies wl.queue.change.count for the error count text in analyze; the retry and reconnect
   * settings are read from JVMSaverMain.conf instead.
   */
  private JVMSaverConf conf;
  
  /** 結果表示用のキー文字列 */
  public static final String WorkManagerQueueKey = "WorkManagerQueue";
  
  /**
   * Snapshot of one thread pool's counters; getQueue writes the private fields directly and builds
   * a new object each pass instead of updating an old one.
   */
  public class ThreadPoolInfo {
    private long completedRequestCount;
    private int pendingUserRequestCount;
    private double throughput;
    private int executeThreadTotalCount;
    private int executeThreadIdleCount;
    private int hoggingThreadCount;
    private int standbyThreadCount;
    
    public ThreadPoolInfo() {
    }
    
    public long getCompletedRequestCount() {
      return this.completedRequestCount;
    }
    
    public int getPendingUserRequestCount() {
      return this.pendingUserRequestCount;
    }
    
    public double getThroughput() {
      return this.throughput;
    }
    
    public int getExecuteThreadTotalCount() {
      return this.executeThreadTotalCount;
    }
    
    public int getExecuteThreadIdleCount() {
      return this.executeThreadIdleCount;
    }
    
    public int getHoggingThreadCount() {
      return this.hoggingThreadCount;
    }
    
    public int getStandbyThreadCount() {
      return this.standbyThreadCount;
    }
  }
  
  /**
   * Snapshot of one work manager's counters, filled the same way as ThreadPoolInfo.
   */
  public class WorkManagerInfo {

    private String name;

    private String appName;

    private long completedRequests;

    private int pendingRequests;

    public WorkManagerInfo() {
    }

    public String getName() {
      return name;
    }

    public String getApplicationName() {
      return appName;
    }

    public long getCompletedRequests() {
      return completedRequests;
    }

    public int getPendingRequests() {
      return pendingRequests;
    }
  }
  
  /**
   * コンストラクタ。
   * サーバランタイムを検索するためのObjectNameを作成する。
   *
   * @param mc MBeanサーバへの接続情報
   * @param setting 設定を管理するオブジェクト
   * @param averageMeasure 移動平均のキューを管理するクラスのオブジェクト
   * @param conf jvmsaver.confの内容を管理するオブジェクト
   * @throws MonitorException ObjectNameが作成できなかった場合
   */
  public QueueMonitor(IJVMSaverConnect mc, JVMSaverSetting setting, QueueAverageMeasureThread averageMeasure, JVMSaverConf conf)
  															throws MonitorException {
    assert (mc != null);
    assert (setting != null);
    assert (conf != null);
    server = mc.getMBeanServerConnection();
    this.setting = setting;
    this.conf = conf;
    this.averageMeasure = averageMeasure;

    arg[0] = setting.getStringValue("jvm.name");
    // If both maps already exist for this setting, an earlier instance monitored it, so this is a
    // reconnect. With reconnect.compare 0 the old values are dropped, leaving the first analyze
    // nothing to compare with, so it skips every check.
    if(wmInfo.get(this.setting) != null && tpInfo.get(this.setting) != null){
      this.reconnected = true;
      if(JVMSaverMain.conf.getIntValue("reconnect.compare") == 0){
        wmInfo.get(this.setting).clear();
        tpInfo.get(this.setting).clear();
      }
    }else{
      wmInfo.put(this.setting, new HashMap<String,WorkManagerInfo>());
      tpInfo.put(this.setting, new HashMap<String,ThreadPoolInfo>());
    }
    
    //サーバランタイムのMBeanの名前を作成
    try {
      // The wildcard matches every ServerRuntime MBean; getQueue reads ThreadPoolRuntime from each
      // of them.
      this.objNameServer = new ObjectName("com.bea:Type=ServerRuntime,*");
    } catch (Throwable e) {
      JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_001", arg, e);
      throw new MonitorException(e);
    }
    
    this.objNameWM = new HashSet<ObjectName>();
    this.objNameTP = new HashSet<ObjectName>();
    this.wmLast = new HashMap<String,WorkManagerInfo>();
    this.tpLast = new HashMap<String,ThreadPoolInfo>();
    
  }

  /**
   * 移動平均を算出するためのワークマネージャーの文字列を解析して
   * objNameWMにx.x.x(<Type=WorkManagerRuntime,Name=****>)のObjectNameをセットする
   * 
   * @param allWM
   *            存在する全てのワークマネージャのObjectNameの配列
   * @return true：設定通りに見つかった場合 false：設定通りに見つからなかった場合
   */
  private boolean getAplist(ArrayList<ObjectName> allWM) throws Exception {
    HashMap<String, HashSet<String>> aplist = new HashMap<String, HashSet<String>>();
    boolean allFound = true;

    //設定からwl.work.managerの文字列を取得
    String wlWorkManager = this.setting.getStringValue("wl.work.manager");
    
    //空もしくは未記入の場合はここで終了
    if (wlWorkManager == null || wlWorkManager.equals("")) {
      return allFound;
    }
    
    //まず;(セミコロン)で分ける
    //ex) a[b,c];d[e];f[g]
    //
    //すべて分けて配列は以下のような状態に
    //["a[b,c]" , "d[e]" , "f[g]"]
    String[] items = wlWorkManager.split("(?<!\\\\);+");

    for(String item : items){
      //空の要素の場合はスキップ
      if (item.trim().length() == 0) {
        continue;
      }
      
      //続いて[ ] , (半角スペース)で分ける
      //ex) "a[b,c]"
      //
      //すべて分けて配列は以下のような状態に
      //["a" , "b" , "c"]
      String[] tokens = item.trim().split("(?<!\\\\)[\\[\\],\\s]+");
      
      HashSet<String> wm = new HashSet<String>();
      // An item with no bracket list, such as "f", yields one token and stands for that
      // application's work manager named default.
      if (tokens.length == 1) {
          wm.add("default");
      } else {
        //forにより2要素目以降はワークマネージャを格納（ex) b，c）
          for (int i = 1; i < tokens.length; i++) {
            tokens[i] = tokens[i].replace("\\","");
            wm.add(tokens[i]);
          }
      }

      //1要素目はアプリケーションの名前を格納（ex） a）
      tokens[0]= tokens[0].replace("\\",""); 
      // The same application may appear in several items; its work manager sets are merged, and
      // the HashSet drops duplicates.
      if (aplist.containsKey(tokens[0])) {
          aplist.get(tokens[0]).addAll(wm);
      } else {
          aplist.put(tokens[0], wm);
      }
    }

    // The set is cleared first, so each rediscovery replaces the names found on an earlier attempt
    // rather than adding to them.
    this.objNameWM.clear();

    // アプリケーションごとに繰り返し
    Iterator<Map.Entry<String, HashSet<String>>> it = aplist.entrySet().iterator();
    while (it.hasNext()) {
        Map.Entry<String, HashSet<String>> entry = it.next();
        String app = entry.getKey();
        Iterator<String> itAppWM = entry.getValue().iterator();
        // ワークマネージャごとに繰り返し
        while (itAppWM.hasNext()) {
            String wm = itAppWM.next();
            boolean found = false;
            // すべてのワークマネージャに対して繰り返し
            for (ObjectName objWM : allWM) {
                // A work manager with no application name is matched against the literal app name
                // "null" in the setting.
                String nameApp = (String)server.getAttribute(objWM, "ApplicationName");
                if (nameApp == null) {
                  nameApp="null";
                }
                String name = (String)server.getAttribute(objWM, "Name");
                // アプリケーションの名前とワークマネージャの名前が一致
                // アプリケーションに属するワークマネージャならば
                // 移動平均を算出するワークマネージャになる
                if ((app.equals(nameApp)) && (wm.equals(name))) {
                    found = true;
                    objNameWM.add(objWM);
                    break;
                }
            }
            // Each configured pair with no matching MBean is logged and makes the result false,
            // which keeps getQueue retrying discovery.
            if (!found) {
                arg[1] = app;
                arg[2] = wm;
                allFound = false;
                JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_101", arg);
            }
        }
    }
    return allFound;
  }
  
  @Override
  /**
   * WebLogicからキューの情報を取得するメソッド。
   * 
   */
  public void get() throws MonitorException {
    // Any Throwable from getQueue, including a ClassCastException from its attribute casts, goes
    // to checkMonitorStopped; if that returns, it is logged and wrapped in a MonitorException.
    try {
      getQueue();
    }catch(Throwable e) {
      //どこかで監視停止が発生した場合は、そのまま例外をあげてしまう。
      MonitorThreadGroup.checkMonitorStopped(e);
      
      JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_003", arg);
      throw new MonitorException(e);
    }
  }
  
  /**
   * WebLogicからキューの情報を取得するメソッド。
   * 上位に例外を通知するための例外処理を行う。
   * 
   * @throws Exception ワークマネージャが再取得できない場合、キューの情報を取得できない場合
   */
  private void getQueue() throws Exception{
    assert (objNameWM != null);
    assert (objNameTP != null);
    assert (wmLast != null);
    assert (tpLast != null);
    
    int retryCount = JVMSaverMain.conf.getIntValue("wl.queue.retry");
    
    // Discovery runs only while retryNumber is below wl.queue.retry. For example, with a limit of
    // 3 and a work manager that never appears, three discoveries run and later passes reuse the
    // last names found.
    if(this.retryNumber < retryCount){
      try {
        this.objNameTP.clear();
        
        //サーバランタイムのMBeanからスレッドプールのObjectNameを取得
        Set<?> serverRT = server.queryNames(this.objNameServer, null);
        for(Object mbean : serverRT) {
          ObjectName threadPool = (ObjectName)server.getAttribute((ObjectName)mbean, "ThreadPoolRuntime");
          this.objNameTP.add(threadPool);
        }
        
        //スレッドプールのObjectNameが取得できなかった場合
        if(this.objNameTP.size() == 0) {
          // With no thread pool found, the pass ends here with no snapshots and no dump.
          // retryNumber is not raised, so this attempt does not count against the limit.
          return;
        }
        
        this.retryNumber += 1;
        
        //全WorkManagerのObjectNameの取得
        ArrayList<ObjectName> allWM = new ArrayList<ObjectName>();
        ObjectName beanname = new ObjectName("com.bea:Type=WorkManagerRuntime,*");
        Set<ObjectName> WorkManagerRT = server.queryNames(beanname, null);
        allWM.addAll(WorkManagerRT);
        // Once every configured work manager is matched, retryNumber is set to the limit, which
        // ends discovery early.
        if(getAplist(allWM)){
          //設定したワークマネージャが全て見つかった場合は以降再取得しない
          this.retryNumber = retryCount;
        }
      } catch (Throwable e) {
        //監視停止が発生した場合は、そのまま例外をあげる
        MonitorThreadGroup.checkMonitorStopped(e);
        
        JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_002", arg);
        throw new MonitorException(e);
      }
    }
    
    ObjectName name;
    for(Iterator<ObjectName> itr = this.objNameWM.iterator(); itr.hasNext(); ) {
      name = itr.next();
      String key1 = (String)server.getAttribute(name, "ApplicationName");
      String key2 = (String)server.getAttribute(name, "Name");
      // A null application name gives a key starting with "null_", because string concatenation
      // prints null that way.
      String key = key1 + "_" + key2;
      // The previous snapshot is copied into wmLast before the static entry is replaced, so
      // analyze can compare old with new. A key seen for the first time has no previous value, and
      // analyze skips it.
      WorkManagerInfo last = wmInfo.get(this.setting).get(key);
      if (last != null) {
        wmLast.put(key, last);
      }
      WorkManagerInfo p = new WorkManagerInfo();
      p.name = key2;
      p.appName = key1;
      // A null or wrongly typed attribute makes these casts throw, and get turns that into a
      // MonitorException. Entries already stored earlier in this pass remain.
      p.completedRequests = (Long)server.getAttribute(name, "CompletedRequests");
      p.pendingRequests = (Integer)server.getAttribute(name, "PendingRequests");
      wmInfo.get(this.setting).put(key, p);
      this.averageMeasure.addWorkManager(key, p);
    }
    
    for(Iterator<ObjectName> itr = this.objNameTP.iterator(); itr.hasNext(); ) {
      name = itr.next();
      String key = (String)server.getAttribute(name, "Name");
      ThreadPoolInfo last = tpInfo.get(this.setting).get(key);
      if (last != null) {
        tpLast.put(key, last);
      }
      ThreadPoolInfo p = new ThreadPoolInfo();
      p.completedRequestCount = (Long)server.getAttribute(name, "CompletedRequestCount");
      p.executeThreadIdleCount = (Integer)server.getAttribute(name, "ExecuteThreadIdleCount");
      p.hoggingThreadCount = (Integer)server.getAttribute(name, "HoggingThreadCount");
      p.standbyThreadCount = (Integer)server.getAttribute(name, "StandbyThreadCount");
      p.executeThreadTotalCount = (Integer)server.getAttribute(name, "ExecuteThreadTotalCount");
      p.pendingUserRequestCount = (Integer)server.getAttribute(name, "PendingUserRequestCount");
      p.throughput = (Double)server.getAttribute(name, "Throughput");
      tpInfo.get(this.setting).put(key, p);
      this.averageMeasure.addThreadPool(p);
    }

    this.dump();
  }

  /**
   * Writes every snapshot held for this setting, so entries stored by earlier instances are logged
   * again too.
   */
  private void dump() {
	for(ThreadPoolInfo i : tpInfo.get(this.setting).values()) {
	  arg[1] = i;
	  JVMSaverLogger.writeJVMSaverStat(JVMSaverLogger.wlthreadpool_logger, "wltplog_format", arg);
	}
	for(WorkManagerInfo i : wmInfo.get(this.setting).values()) {
	  arg[1] = i;
	  JVMSaverLogger.writeJVMSaverStat(JVMSaverLogger.wlworkmanager_logger, "wlwmlog_format", arg);
	}
  }
  
  @Override
  public HashMap<String, AnalyzeResult> analyze(int error_count, int monitor_status) {
    assert (wmLast != null);
    assert (tpLast != null);

    // One result collects every failure across all pools and work managers; each failing check
    // sets the error status and adds its reason tag once.
    AnalyzeResult result = new AnalyzeResult();
    ThreadPoolInfo lastPool;
    ThreadPoolInfo pool;
    
    String key;
    int pt;
    int pi;
    String key2;
    WorkManagerInfo lastManager;
    WorkManagerInfo manager;

    //監視状態が0以外の場合は、ログ用にエラー回数を付加する
    if (monitor_status != Monitor.jvm_state_error) {
      arg[6] = ", error_count = " + String.valueOf(error_count + 1) + "/"
               + String.valueOf(this.conf.getIntValue("wl.queue.change.count"));
    } else {
      arg[6] = "";
    }

    for (Iterator<Map.Entry<String,ThreadPoolInfo>> it = tpInfo.get(this.setting).entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String,ThreadPoolInfo> e = it.next();
      key = e.getKey();
      lastPool = tpLast.get(key);
      pool = e.getValue();
      // With no previous snapshot, as on the first pass or after a reconnect with compare
      // disabled, this pool gets no checks.
      if (lastPool==null) {
        continue;
      }
      int p1 = lastPool.getPendingUserRequestCount();
      int p2 = pool.getPendingUserRequestCount();
      // A negative count ends the whole analysis at once with a normal result and an empty reason,
      // discarding errors already found in this call, and clears the reconnected flag.
      if ((p1 < 0) || (p2 < 0)) {
        arg[1] = p1;
        arg[2] = p2;
        JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_004", arg);
        this.reconnected = false;
        result.setStatus(Monitor.jvm_state_normal);
        result.setReason("");
        this.status.put(WorkManagerQueueKey, result);
        return this.status;
      }

      // A setting of 0 disables this check; the growth and throughput checks below treat 0 the
      // same way.
      if ((this.setting.getIntValue("wl.tp.pending.requests.threshold") != 0)
          && (p2 >= this.setting.getIntValue("wl.tp.pending.requests.threshold"))) {
        //リクエスト数が閾値以上であれば異常判定
        arg[1] = p2;
        JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_006", arg);
        result.setStatus(Monitor.jvm_state_error);
        if(!result.getReason().contains("PendingUserRequestCount")){ 
          result.setReason(result.getReason() 
                           + "ThreadPool_PendingUserRequestCount ");
        }
      }
      // Growth is an integer percentage of the previous count. For example, p1 40 and p2 50 give
      // pt 10 and pi 25, which trips an increment setting of 20. A p1 of 0 is skipped to avoid
      // dividing by zero, and a falling count gives a negative pi.
      if (p1 != 0) {
        pt = p2 - p1;
        pi = (pt * 100) / p1;
        if ((this.setting.getIntValue("wl.tp.pending.requests.increment") != 0)
            && (pi >= this.setting.getIntValue("wl.tp.pending.requests.increment"))) {
          //リクエスト数が一定値以上増加していれば異常判定
          arg[1] = p1;
          arg[2] = p2;
          arg[3] = pi;
          // The reconnected flag picks the message key. analyze clears it at the end, so only the
          // first analysis after a reconnect uses the alternate keys.
          if (!this.reconnected) {
            JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_007", arg);
          } else {
            JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_012", arg);
          }
          result.setStatus(Monitor.jvm_state_error);
          if(!result.getReason().contains("PendingUserRequestCount")){ 
            result.setReason(result.getReason() 
                             + "ThreadPool_PendingUserRequestCount ");
          }
        }
      }


      //スループット閾値判定
      double t1 = lastPool.getThroughput();
      double t2 = pool.getThroughput();

      if ((this.setting.getIntValue("wl.tp.throughput.threshold") != 0)
          && (t2 >= this.setting.getIntValue("wl.tp.throughput.threshold"))) {
        //スループットが閾値以上であれば、異常判定
        arg[1] = new DecimalFormat("#.##").format(t2);
        JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_008", arg);
        result.setStatus(Monitor.jvm_state_error);
        if(!result.getReason().contains("Throughput")){ 
          result.setReason(result.getReason() 
                           + "ThreadPool_Throughput ");
        }
      }
      // Both the old throughput and the difference are truncated to int before dividing: t1 10.8
      // and t2 14.5 give tm 10, tt 3 and ti 30. An old value below 1 truncates to 0, and the check
      // is skipped.
      int tm = Double.valueOf(t1).intValue();
      if (tm != 0) {
        int tt = Double.valueOf(t2 - t1).intValue();
        int ti = (tt * 100) / tm;
        if ((this.setting.getIntValue("wl.tp.throughput.increment") != 0)
            && (ti >= this.setting.getIntValue("wl.tp.throughput.increment"))) {
          //スループットがが一定値以上増加していれば異常判定
          arg[1] = new DecimalFormat("#.##").format(t1);
          arg[2] = new DecimalFormat("#.##").format(t2);
          arg[3] = ti;
          if (!this.reconnected) {
            JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_009", arg);
          } else {
            JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_013", arg);
          }
          result.setStatus(Monitor.jvm_state_error);
          if(!result.getReason().contains("Throughput")){ 
            result.setReason(result.getReason() 
                             + "ThreadPool_Throughput ");
          }
        }
      }
    }

    //ワークマネージャからキューの物理的な溜まり具合を判定する
    for (Iterator<Map.Entry<String,WorkManagerInfo>> it2 = wmInfo.get(this.setting).entrySet().iterator(); it2.hasNext(); ) {
      Map.Entry<String,WorkManagerInfo> e = it2.next();
      // 全てのワークマネージャに対して繰り返す
      key2 = e.getKey();
      lastManager =  wmLast.get(key2);
      manager = e.getValue();
      if (lastManager==null) {
        continue;
      }
      int p1 = lastManager.getPendingRequests();
      int p2 = manager.getPendingRequests();
      if ((p1 < 0) || (p2 < 0)) {
        // pending requestsが不正な値の場合は判定を打ち切る
        arg[1] = p1;
        arg[2] = p2;
        JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_005", arg);
        this.reconnected = false;
        result.setStatus(Monitor.jvm_state_normal);
        result.setReason("");
        this.status.put(WorkManagerQueueKey, result);
        return this.status;
      }
      // These mirror the thread pool checks but compare against long settings and log the
      // application and work manager names.
      if ((this.setting.getLongValue("wl.wm.pending.requests.threshold") != 0)
          && (p2 >= this.setting.getLongValue("wl.wm.pending.requests.threshold"))) {
        //リクエスト数が閾値以上であれば異常判定
        arg[1] = manager.appName;
        arg[2] = manager.name;
        arg[3] = p2;
        JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_010", arg);
        result.setStatus(Monitor.jvm_state_error);
        // "PendingRequests" does not occur in the thread pool tag, so the work manager tag is
        // added even when the pool tag is already there.
        if(!result.getReason().contains("PendingRequests")){ 
          result.setReason(result.getReason() 
                           + "WorkManager_PendingRequests ");
        }
      }
      if (p1 != 0) {
        pt = p2 - p1;
        pi = (pt * 100) / p1;
        if ((this.setting.getLongValue("wl.wm.pending.requests.increment") != 0)
            && (pi >= this.setting.getLongValue("wl.wm.pending.requests.increment"))) {
          //リクエスト数が一定値以上増加していれば異常判定
          arg[1] = manager.appName;
          arg[2] = manager.name;
          arg[3] = p1;
          arg[4] = p2;
          arg[5] = pi;
          if (!this.reconnected) {
            JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_011", arg);
          } else {
            JVMSaverLogger.writeJVMSaverLog("queuemonitor_err_014", arg);
          }
          result.setStatus(Monitor.jvm_state_error);
          if(!result.getReason().contains("PendingRequests")){ 
            result.setReason(result.getReason() 
                             + "WorkManager_PendingRequests ");
          }
        }
      }
    }
      // The status map is this instance's field, so every call returns the same map with its
      // WorkManagerQueue entry replaced.
      this.reconnected = false;
      this.status.put(WorkManagerQueueKey, result);
      return this.status;
  }
}
