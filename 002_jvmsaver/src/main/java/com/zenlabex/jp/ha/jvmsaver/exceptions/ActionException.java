/*
 * Checked JVMSaverException built only from a wrapped cause.
 */
package com.zenlabex.jp.ha.jvmsaver.exceptions;

public class ActionException extends JVMSaverException
{
    private static final long serialVersionUID = 1L;

    public ActionException(Throwable ex)
    {
        super(ex);
    }

}
