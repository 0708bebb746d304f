/*
 * Runs a single consumer thread that drains the shared action queue, running each polled entry as
 * two Action threads (indexes 0 and 1 of the entry) and waiting for both. The global finish sync
 * is polled with a one-second timeout between entries and while waiting, and a return of 0 ends
 * the loop. The constructor increments the caller's sync counter and run decrements it after the
 * loop, so the caller can wait for this thread.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.action.Action;
import com.zenlabex.jp.ha.jvmsaver.action.ActionQueue;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverConf;

/**
 * 実行スレッドクラス<br>
 * <br>
 * 本クラスは Thread の拡張クラスです。
 * 実行スレッドはアクションを実行するためのスレッドです。
 *
 */
public class ActionThread extends Thread {

    protected ISync psync;

    /**
     * コンストラクタです。<br>
     *
     * @param psync スレッド同期制御
     */
    public ActionThread(ISync psync) {
    	super("ActionThread");
    	this.psync = psync;
    	// Matched by the delSync call at the end of run.
    	this.psync.addSync();
    }

    /**
     * 実行スレッドを起動します。<br>
     *
     * @param psync 	スレッド同期用オブジェクト
     * @param teh		キャッチされなかった例外ハンドラ
     */
    public static void start(ISync psync, ThreadExceptionHandler teh) {
    	ActionThread action = new ActionThread(psync);

        action.setUncaughtExceptionHandler(teh);
    	action.start();
    }

    /**
     * スレッドメソッド。<br>
     */
    @Override
    public void run() {

        JVMSaverLogger.writeJVMSaverLog("action_thread_001");

    	// コンフィグレーション
    	JVMSaverConf conf = JVMSaverMain.conf;
    	// アクションキュー
    	ActionQueue queue = JVMSaverMain.actionqueue;
    	ISync finish = JVMSaverMain.finish;
    	// The first waitSync also paces the loop: an empty queue is rechecked about once a second.
    	while (true) {

    	    // 終了要求待ち合わせ
    	    if (finish.waitSync(1000) == 0) {
    	        break;
    	    }

    	    // キューが空の場合は次のループ
    	    if (queue.isEmpty()) {
    	        continue;
    	    }

    	    // アクション実行キュー取得
    	    ActionQueue.ActionQueueData ad = queue.poll();
    	    if (ad == null) {
    	        continue;
    	    }

    	    // 両系アクション実行
    	    Action ac1 = new Action(ad, 0);
    	    ac1.start();

    	    JVMSaverLogger.writeJVMSaverLog("dbg_002");

    	    Action ac2 = new Action(ad, 1);
    	    ac2.start();

    	    // アクションの実行完了またはタイムアウトを待ち合わせ
    	    int join = conf.getIntValue("action.wait");

    	    while (true) {
    	        // 終了要求待ち合わせ
    	        if (finish.waitSync(1000) == 0) {
    	            break;
    	        }
    	        if (!ac1.isAlive() && !ac2.isAlive()) {
    	            // アクション完了
    	            break;
    	        }
    	        // action.wait counts finish polls of up to a second each, e.g. 30 gives up after
    	        // 30 loops while either action still runs.
    	        if (--join == 0) {
    	            // タイムアウト
    	            break;
    	        }
    	    }

	        // The inner loop ends on completion, timeout or finish; only the last two can leave a
	        // live action to report.
	        if (!ac1.isAlive() && !ac2.isAlive()) {
	            // アクション完了
	            continue;
	        }

	        Object[] arg = new Object[4];

    	    // タイムアウト
    	    arg[0] = "";
    	    if (ac1.isAlive()) {
    	        arg[0] = arg[0] + ad.getCmdPath(0) + ";";
    	    }

    	    if (ac2.isAlive()) {
    	        arg[0] = arg[0] + ad.getCmdPath(1) + ";";
    	    }
    	    // Drops the trailing separator, e.g. both actions alive gives "path0;path1".
    	    if (0 != arg[0].toString().length()) {
    	        arg[0] = arg[0].toString().substring(0, arg[0].toString().length() - 1);
    	    }

    	    JVMSaverLogger.writeJVMSaverLog("action_thread_err_001", arg);

    	    // Actions still running are stopped only when finish is set; after a plain timeout
    	    // they keep running and the loop takes the next entry.
    	    if (finish.getCount() == 0) {
    	        ac1.stopAction();
    	        ac2.stopAction();
    	        break;
    	    }
        }

        JVMSaverLogger.writeJVMSaverLog("action_thread_002");

        // 実行スレッド終了
        psync.delSync();
    }

}
