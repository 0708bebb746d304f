/*
 * Listener interface with one callback for when measuring stops.
 */
package com.zenlabex.jp.ha.jvmsaver.thread;

import java.util.EventListener;

public interface MeasureListener extends EventListener {

	void measureStopped();
}
