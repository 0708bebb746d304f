/*
 * Unchecked wrapper around a cause, usable where checked exceptions cannot be declared.
 */
package com.zenlabex.jp.ha.jvmsaver.exceptions;

public class StopMonitorException extends RuntimeException {

    private static final long serialVersionUID = -1299092266702667459L;

    public StopMonitorException(Throwable e) {
        super(e);
    }
}
