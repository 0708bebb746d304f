package com.zenlabex.jp.ha.jvmsaver.thread;

/**
 * JVMSaver起動スレッド同期インタフェース
 *
 */
public interface ISync {

	/**
	 * スレッド同期オブジェクト初期化
	 */
	public void initSync();

	/**
	 * スレッド同期カウンター加算
	 */
	public void addSync();

	/**
	 * スレッド同期カウンター減算
	 */
	public void delSync();

	/**
	 * 全スレッド終了待ち合わせ
	 *
	 * @param tomeout タイムアウト（ミリ秒）
	 * @return 0: 待ち合わせ成功
	 */
	public int waitSync(long tomeout);

	/**
	 * Callers in this package treat a count of zero as shutdown requested.
	 */
	public int getCount();

}
