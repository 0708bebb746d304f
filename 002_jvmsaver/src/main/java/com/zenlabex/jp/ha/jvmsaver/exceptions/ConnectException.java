/*
 * Checked JVMSaverException raised with either a plain message or a wrapped cause; it adds nothing
 * else.
 */
package com.zenlabex.jp.ha.jvmsaver.exceptions;

public class ConnectException extends JVMSaverException
{
    private static final long serialVersionUID = 1L;

    public ConnectException(String message)
    {
        super(message);
    }

    public ConnectException(Throwable ex)
    {
        super(ex);
    }
}
