/*
 * Callback through which measure threads read the combined state of their owner's measure threads.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

public interface StatusListener {

	public int getAllStatus();
}
