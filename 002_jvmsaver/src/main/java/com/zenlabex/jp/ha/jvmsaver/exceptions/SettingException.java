/*
 * Checked JVMSaverException built from either a message string or a wrapped cause, adding no
 * fields.
 */
package com.zenlabex.jp.ha.jvmsaver.exceptions;

public class SettingException extends JVMSaverException
{
    private static final long serialVersionUID = 2L;

    public SettingException(String str)
    {
        super(str);
    }

    public SettingException(Throwable ex)
    {
        super(ex);
    }

}
