/*
 * Checked base of ActionException, ConnectException, MonitorException and SettingException, built
 * from either a message or a cause.
 */
package com.zenlabex.jp.ha.jvmsaver.exceptions;

public class JVMSaverException extends Exception
{
    private static final long serialVersionUID = 1L;

    public JVMSaverException(String str)
    {
        super(str);
    }

    public JVMSaverException(Throwable ex)
    {
        super(ex);
    }
}
