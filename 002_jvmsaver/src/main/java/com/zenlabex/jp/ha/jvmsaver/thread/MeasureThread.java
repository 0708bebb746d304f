/*
 * Base thread that measures one JVM in rounds. Each round starts a Monitor on the resource table,
 * waits for it, then compares each resource's analyzed status with the one stored in measureInfo
 * and queues an action on a confirmed change. A change must repeat changeCount times in a row
 * before it is stored, except a first move from init to normal. The listener's combined status
 * decides whether an error sets do_action and whether a return to normal is queued. Repeated
 * measuring failures queue one unknown-state action and end the thread; between rounds, the global
 * finish sync can also end it.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.action.Action;
import com.zenlabex.jp.ha.jvmsaver.action.ActionQueue;
import com.zenlabex.jp.ha.jvmsaver.connect.IJVMSaverConnect;
import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMeasureException;
import com.zenlabex.jp.ha.jvmsaver.exceptions.StopMonitorException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.monitor.AnalyzeResult;
import com.zenlabex.jp.ha.jvmsaver.monitor.Monitor;
import com.zenlabex.jp.ha.jvmsaver.monitor.RuntimeMonitor;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverConf;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * 測定スレッドクラス<br>
 * <br>
 * 本クラスは AbstractMeasure の拡張クラスです。
 * 測定スレッドはメモリ測定を行うためのスレッドの基底クラスです。<br>
 *
 */
public abstract class MeasureThread extends AbstractMeasure {

	/**
	 * Rows built once by getResource, each pairing a monitor object with its key, and handed
	 * unchanged to every Monitor round.
	 */
	private final Object[][]	resource;

	/**
	 * Number of consecutive differing results needed to confirm a status change.
	 */
	private final int			changeCount;
	/**
	 * Pause between rounds in milliseconds, used as the finish-sync timeout.
	 */
	private final int			measureInterval;

	private ActionQueue			queue;

	// thread synchronized
	protected ISync				psync	= null;

	// finish
	private ISync				finish;

	// setting
	protected JVMSaverSetting	setting;

	// config
	protected final JVMSaverConf	conf;

	// server connection
	protected IJVMSaverConnect	server;

	// retry count
	private int					measure_count	= 0;

	// status
	HashMap<String, MeasureInfo>		measureInfo;

	// retry wait time
	private int					interval		= 10;

	// listener event
	private MonitorThread		listener		= null;

	/**
	 * arg[0] holds the JVM name; arg[1] is reused for the thread name in lifecycle and failure
	 * logs and for the cause text in change logs and queued actions.
	 */
	private Object arg[] = new Object[2];

	/**
	 * Filled by monitor.analyze each successful round and copied into arg[1] before a change is
	 * logged or queued.
	 */
	StringBuffer cause = new StringBuffer();
	// 情報取得
	StringBuffer dir = new StringBuffer();
	/**
	 * dir, gclog and pid are filled by RuntimeMonitor.getRuntimeInfo just before an action is
	 * built, and are passed to it as strings.
	 */
	StringBuffer gclog = new StringBuffer();
	StringBuffer pid = new StringBuffer();

	/**
	 * コンストラクタです。<br>
	 *
	 * @param name スレッド名
	 * @param psync スレッド同期オブジェクト
	 * @param server サーバ接続
	 * @param setting 設定ファイルオブジェクト
	 */
	public MeasureThread(
			String name,
			ISync psync,
			IJVMSaverConnect server,
			JVMSaverSetting setting) throws MonitorException {


		super(name);

		this.psync = psync;
		this.server = server;
		this.setting = setting;

		conf = JVMSaverMain.conf;
		queue = JVMSaverMain.actionqueue;
		finish = JVMSaverMain.finish;

		// These hooks run before the subclass constructor body, so they may rely only on the
		// fields assigned above.
		measureInfo = getMeasureInfo();

		measureInterval = getMeasureInterval();
        changeCount = getChangeCount();
        resource = getResource();

		// Counted only after getResource succeeds, so a MonitorException leaves the caller's sync
		// counter unchanged; run decrements it in finally.
		this.psync.addSync();
	}

	protected abstract int getChangeCount();

    protected abstract int getMeasureInterval();

    protected abstract Object[][] getResource() throws MonitorException;

    // 測定情報
    protected abstract HashMap<String, MeasureInfo> getMeasureInfo();

    // 監視リソース
	public abstract ArrayList<String> getMonitorField();

    @Override
	// スレッド開始
    public void run() {
        arg[0] = setting.getStringValue("jvm.name");
        arg[1] = getName();

        // スレッド起動ログ
        JVMSaverLogger.writeJVMSaverLog("monitor_thread_001", arg);

        // A StopMeasureException or StopMonitorException thrown while measuring ends the thread
        // with its own log and skips the stop notification.
        try {
            // メモリ測定
            measure();

            // スレッド終了ログ
            arg[1] = getName();
            JVMSaverLogger.writeJVMSaverLog("monitor_thread_002", arg);
            // Reached when measure returns on its own: after retries run out, on a zero connection
            // flag, or on finish. In the first two cases this stops the other threads of the
            // group; once finish is set the notifier does nothing.
            notifiyMeasureStoppedEvent();
        } catch (StopMeasureException e) {
            arg[1] = getName();
            JVMSaverLogger.writeJVMSaverLog("monitor_thread_002", arg);
            return;
        } catch (StopMonitorException e) {
            // スレッド中断要求受信ログ
            arg[1] = getName();
            JVMSaverLogger.writeJVMSaverLog("monitor_thread_008", arg);
            return;
        } finally {
            // JVM起動待ち合わせ数を減算
            psync.delSync();
        }
    }

    // メモリ測定
    private void measure() {

        // Turned off after a failed round so that the next Monitor is built with false, and turned
        // on again once a round succeeds.
        boolean monitorExceptionLog = true;

        while(true) {
            /*
             *  メモリ測定を行います。
             *  状態の変化を検出し、動作が必要と判断した場合
             *  動作キューに実行要求を登録します。
             */
            ThreadSync sync = new ThreadSync();
            // 各リソースの変化回数の最大値
            int resourceSize =0;
            // The largest pending change count among resources is passed to the Monitor, e.g.
            // counts 0, 2 and 1 give 2.
            for(String monitorID:measureInfo.keySet()) {
                if (resourceSize < measureInfo.get(monitorID).changeCount){
                    resourceSize = measureInfo.get(monitorID).changeCount;
                }
            }

            // Monitor スレッド起動
            Monitor monitor = new Monitor(sync, setting, resource, this, monitorExceptionLog, resourceSize, listener.getAllStatus());
            monitor.start();

            // Monitor スレッドの完了を待ち合わせ
            int r = -1;
            // Polls this round's own sync every interval seconds (10, so 10000 ms) until it
            // returns 0; there is no overall limit.
            do {
                r = sync.waitSync(interval * 1000);

            } while (r != 0);

            // ステータス取得
            if (monitor.getMeasureResult()) {

                // ステータスが正常な場合

                // 測定再開したため、フラグクリア
                measure_count = 0;
                // Clearing the flag lets a later run of failures queue the unknown-state action
                // again.
                synchronized(setting.measureFailFlag) {
                    setting.measureFailFlag = 0;
                }
                monitorExceptionLog = true;

                // 今回のステータスを解析します。
                HashMap<String, AnalyzeResult> currentStatus = monitor.analyze(cause);

                // 各リソースの状態解析
                for(String rc: currentStatus.keySet()) {

                    // 前回の状態と同じ
                    if (this.measureInfo.get(rc).status == currentStatus.get(rc).getStatus()) {
                        // 変化回数クリア
                        this.measureInfo.get(rc).changeCount = 0;
                        continue;
                    }

                    // 変化回数インクリメント
                    this.measureInfo.get(rc).changeCount++;

                    // 初期状態からの変化
                    if (this.measureInfo.get(rc).status == Monitor.jvm_state_init)
                    {
                        // 1 以外への変化は変化回数が閾値に達するまで確定しない
                        if (currentStatus.get(rc).getStatus() != Monitor.jvm_state_normal && this.measureInfo.get(rc).changeCount < changeCount)
                        {
                            // From the initial state, a change to normal is taken at once; any
                            // other status needs changeCount consecutive results, e.g. the third
                            // one when change.count is 3.
                            continue;
                        }

                        // The combined status is read before this resource's new status is stored,
                        // so an error is compared with the state the JVM had before it.
                        int allstate1 = listener.getAllStatus();

                        // 状態保存
                        this.measureInfo.get(rc).status = currentStatus.get(rc).getStatus();
                        this.measureInfo.get(rc).reason = currentStatus.get(rc).getReason();
                        this.measureInfo.get(rc).changeCount = 0;

                        // 情報取得
                        RuntimeMonitor.getRuntimeInfo(setting, dir, gclog, pid);
                        arg[1] = cause.toString();
                        // do_action is set only when this resource becomes error and the previous
                        // combined state was init or normal.
                        if (Monitor.jvm_state_error == this.measureInfo.get(rc).status) {
                            if (Monitor.jvm_state_init == allstate1
                                    || Monitor.jvm_state_normal == allstate1) {
                                setting.do_action = 1;
                                // 状態変化ログ(ObjectMap)
                                JVMSaverLogger.writeJVMSaverLog("monitor_thread_012", arg);
                            }
                        }
                        else if (Monitor.jvm_state_normal == this.measureInfo.get(rc).status) {

                            // 全リソースの統合状態が 1 の場合のみ実行する
                            allstate1 = listener.getAllStatus();
                            // The combined status is read again here, after the new status has
                            // been stored.
                            if (Monitor.jvm_state_normal != allstate1) {
                                continue;
                            }
                        }

                        if (Monitor.jvm_state_normal == currentStatus.get(rc).getStatus()) {
                            // 状態変化ログ(メモリ状態)
                            JVMSaverLogger.writeJVMSaverLog("monitor_thread_011", arg);
                        }

                        // Reached for error always, for normal only when every resource combines
                        // to normal, and for any other status always.
                        ActionQueue.ActionQueueData ad = queue.getActionQueueData(this.measureInfo.get(rc), setting, dir.toString(), conf.getStringValue("path.log"), pid.toString(), gclog.toString(), arg);

                        // 動作キューに追加
                        queue.add(ad);
                        // Skips the threshold check below; the change count was already reset when
                        // the status was stored.
                        continue;
                    }

                    // 状態変化確定
                    if (this.measureInfo.get(rc).changeCount >= changeCount) {

                        // Taken before the new status is stored, as in the init branch.
                        int allstate = listener.getAllStatus();

                        // 新しい状態をセット
                        this.measureInfo.get(rc).status = currentStatus.get(rc).getStatus();
                        this.measureInfo.get(rc).reason = currentStatus.get(rc).getReason();
                        this.measureInfo.get(rc).changeCount = 0;

                        if (Monitor.jvm_state_error == this.measureInfo.get(rc).status)
                        {
                            if (Monitor.jvm_state_normal == allstate
                                    || Monitor.jvm_state_init == allstate) {

                                setting.do_action = 1;

                                // 状態変化ログ(ObjectMap)
                                JVMSaverLogger.writeJVMSaverLog("monitor_thread_006", arg);
                            }
                        }
                        else {
                            // In this branch a status other than error and normal is saved but
                            // never queued.
                            if (Monitor.jvm_state_normal != this.measureInfo.get(rc).status) {
                                continue;
                            }
                            // 全リソースの統合状態が 1 の場合のみ実行する
                            allstate = listener.getAllStatus();
                            if (allstate != Monitor.jvm_state_normal) {
                                continue;
                            }
                        }

                        // 情報取得
                        RuntimeMonitor.getRuntimeInfo(setting, dir, gclog, pid);
                        arg[1] = cause.toString();

                        if (currentStatus.get(rc).getStatus() == Monitor.jvm_state_normal){
                            // 状態変化ログ(メモリ状態)
                            JVMSaverLogger.writeJVMSaverLog("monitor_thread_005", arg);
                        }

                        ActionQueue.ActionQueueData ad = queue.getActionQueueData(this.measureInfo.get(rc), setting, dir.toString(), conf.getStringValue("path.log"), pid.toString(), gclog.toString(), arg);

                        // 動作キューに追加
                        queue.add(ad);
                    }
                }

            }
            else {
                // On an unsuccessful round, the thread name replaces arg[1] for the failure logs.
                arg[1] = getName();

                // ステータス不明ログ
                JVMSaverLogger.writeJVMSaverLog("dbg_003", arg);

                // 接続不可の場合終了
                if (setting.connectionFlag != 0) {
                    // 測定リトライ
                    measure_count++;
                    // Later Monitor rounds are built with exception logging off until a round
                    // succeeds.
                    monitorExceptionLog = false;

                    // 最大再挑戦
                    if (measure_count >= conf.getIntValue("measure.retry")) {
                        // 情報取得
                        RuntimeMonitor.getRuntimeInfo(setting, dir, gclog, pid);

                        // Runtime測定リトライ失敗
                        JVMSaverLogger.writeJVMSaverLog("monitor_thread_004", arg);

                        // 測定不可が未通知の場合のみ動作キューに登録
                        if (setting.measureFailFlag.intValue() == 0) {

                            // do_action is set only if the combined state was normal or init; the
                            // action is queued either way.
                            if (Monitor.jvm_state_normal == listener.getAllStatus() || Monitor.jvm_state_init == listener.getAllStatus()) {
                                setting.do_action = 1;
                            }

                            // JVM用動作キュー
                            MeasureInfo obinfo = new MeasureInfo(setting.getStringValue("jvm.action.down.runcommand"));
                            // The unknown state marks the entry queued when measuring fails.
                            obinfo.setStatus(Monitor.jvm_state_unknown);

                            // 動作キュー
                            ActionQueue.ActionQueueData ad = queue.getActionQueueData(obinfo, setting, dir.toString(), conf.getStringValue("path.log"), pid.toString(), gclog.toString(), arg);

                            // 動作キューに追加
                            queue.add(ad);

                            // 測定不可が通知されたことを記録
                            synchronized(setting.measureFailFlag) {
                                // Further failure runs cannot queue another unknown-state action
                                // until a successful round clears the flag.
                                setting.measureFailFlag = 1;
                            }
                        }

                        // 退避データをクリヤ
                        measure_count = 0;
                        // Every resource is set to unknown and measuring ends; the loop is not
                        // resumed.
                        for(String rc: measureInfo.keySet()) {
                            this.measureInfo.get(rc).status = Monitor.jvm_state_unknown;
                            this.measureInfo.get(rc).changeCount = 0;
                        }
                        break;
                    }

                } else {
                    // A zero connection flag ends measuring on the first failed round, with no
                    // retries and no queued action.
                    break;
                }
            }

            // Reached after a success or after a retry below the limit; waits measureInterval ms,
            // and a return of 0 ends measuring.
            r = finish.waitSync(measureInterval);
            if (r == 0) {
                break;
            }
        }

    }

    // 状態取得
    public int getMeasureState() {
        // Precedence is error over unknown over init over normal: any error returns error, e.g.
        // {normal, init} gives init and {init, unknown} gives unknown; an empty map gives normal.
        int r = Monitor.jvm_state_normal;
        for(String key: measureInfo.keySet()) {
            if (Monitor.jvm_state_error == this.measureInfo.get(key).status) {
                return Monitor.jvm_state_error;
            }
            else if (Monitor.jvm_state_unknown == this.measureInfo.get(key).status) {
                r = Monitor.jvm_state_unknown;
                continue;
            }
            else if (Monitor.jvm_state_init == this.measureInfo.get(key).status
                && Monitor.jvm_state_normal == r) {
                r = Monitor.jvm_state_init;
            }
        }
        return r;
    }

    // 状態設定
    public void setMeasureState(int state) {

        // Overwrites every resource status and leaves the change counts as they are.
        for(String key: measureInfo.keySet()) {
            this.measureInfo.get(key).status = state;
        }
    }

    /**
     * サービスを停止する
     */
    private void stopServiceproc() {

        // Builds "<path.proc> <jvm.name> stop"; a missing or empty path.proc skips the stop.
        String[] command = {conf.getStringValue("path.proc"), setting.getStringValue("jvm.name"), "stop"};
        if (command[0] == null || command[0].length() == 0) {
            return;
        }

        Action procact = new Action(setting.getStringValue("jvm.name"), command);
        procact.start();
        try {
            // action.wait is in seconds here, e.g. 30 waits up to 30000 ms.
            procact.join(conf.getIntValue("action.wait") * 1000);
            if (!procact.isAlive()) {

                // Exit value 0 logs success, 1 and 2 log distinct errors, and any other value logs
                // nothing.
                int result = procact.getExitValue();
                if (0 == result) {
                    JVMSaverLogger.writeJVMSaverLog("action_004", arg);
                }
                else if (1 == result) {
                    JVMSaverLogger.writeJVMSaverLog("action_err_002", arg);
                }
                else if (2 == result) {
                    JVMSaverLogger.writeJVMSaverLog("action_err_003", arg);
                }
            }
            else {
                // If the action is still running after the wait, it is stopped and logged as a
                // failure.
                procact.stopAction();

                JVMSaverLogger.writeJVMSaverLog("action_err_002", arg);
            }
        }
        catch (InterruptedException e) {
            if (procact.isAlive()) {
                procact.stopAction();
            }

            // The running action is stopped first, then the interrupt is passed to the group's
            // stop check.
            MonitorThreadGroup.checkMonitorStopped(e);
        }
    }


    /**
     * Must be called before start, because measure reads the combined status from this listener on
     * every round.
     */
    public void setListener(MonitorThread listener) {
        this.listener = listener;
    }


    /**
     * status starts at the init state; MeasureThread updates status, reason and
     * changeCount directly.
     */
    public static class MeasureInfo {
        private String cmdPath = "";
        private String reason= "";
        private int changeCount = 0;
        private int status = Monitor.jvm_state_init;

        public MeasureInfo(String cmdPath){
            this.cmdPath = cmdPath;
        }

        /**
         * Used for entries built outside measurement; for example, AverageMeasureThread queues one
         * with an empty path and reason and its averaged status.
         */
        public MeasureInfo(String cmdPath, String reason, int changeCount, int status) {
            this.cmdPath = cmdPath;
            this.reason = reason;
            this.changeCount = changeCount;
            this.status =status;
        }
        public int getStatus() {
            return this.status;
        }
        public void setStatus(int status) {
            this.status =status;
        }
        public String getCmdPath() {
            return this.cmdPath;
        }
        public String getReason() {
            return this.reason;
        }
    }

}
