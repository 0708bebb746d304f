/*
 * Base thread for the measuring threads. Its static notifier, called from inside such a thread,
 * stops every thread of the caller's MonitorThreadGroup with the measure-stop code. It does this
 * only while the global finish counter is non-zero, and does nothing for a thread outside such a
 * group.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;

/**
 * 測定スレッドの抽象クラス<br>
 * <br>
 * 本クラスは Thread の拡張クラスです。
 * 測定スレッドはメモリ測定を行うためのスレッドの基底クラスです。<br>
 *
 */
public class AbstractMeasure extends Thread {

    /**
     * コンストラクタです。<br>
     *
     * @param name	スレッド名
     */
    public AbstractMeasure(String name) {
        super(name);
    }

    /**
     * 測定スレッドの終了を通知します。<br>
     */
    public static void notifiyMeasureStoppedEvent() {
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        if (tg instanceof MonitorThreadGroup && JVMSaverMain.finish.getCount() != 0) {
            ((MonitorThreadGroup)tg).stopAllThreads(MonitorThreadGroup.STOP_MEASURE);
        }
    }
}
