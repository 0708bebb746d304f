/*
 * Checked JVMSaverException that can only be built around a wrapped cause.
 */
package com.zenlabex.jp.ha.jvmsaver.exceptions;

public class MonitorException extends JVMSaverException
{
    private static final long serialVersionUID = 2L;

    public MonitorException(Throwable ex)
    {
        super(ex);
    }
}
