/*
 * Passes logging errors on to the default ErrorManager, except IOExceptions: these clear
 * JVMSaverLogger.bln, are dropped while JVMSaverLogger.first is false, and otherwise alternate
 * between reported and dropped.
 */
package com.zenlabex.jp.ha.jvmsaver.logger;

import java.io.IOException;
import java.util.logging.ErrorManager;

public class JVMErrorManager extends ErrorManager {
    private boolean bln = false;

    @Override
    public synchronized void error(String msg, Exception ex, int code) {
        if (ex instanceof IOException) {
            JVMSaverLogger.bln = false;

            if (!JVMSaverLogger.first) {
                return;
            }

            if (bln) {
                bln = false;
                return;
            }

            bln = true;
        }
        super.error(msg, ex, code);
    }
}
