/*
 * Unchecked wrapper around a cause, so it can leave methods that declare no checked exceptions.
 */
package com.zenlabex.jp.ha.jvmsaver.exceptions;

public class StopMeasureException extends RuntimeException {

    private static final long serialVersionUID = 901645598940237463L;

    /**
     * コンストラクタ
     * @param e 例外
     */
    public StopMeasureException(Throwable e) {
        super(e);
    }
}
