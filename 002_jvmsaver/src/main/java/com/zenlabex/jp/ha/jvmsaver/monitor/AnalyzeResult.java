package com.zenlabex.jp.ha.jvmsaver.monitor;

/**
 * AnalyzeResult
 * 解析結果を保持するクラス<br>
 */
public class AnalyzeResult {
    /**
     * Normal means no threshold was exceeded; the monitors set error when one is.
     */
    private int status = Monitor.jvm_state_normal;
    private String reason = "";

    public void setStatus(int status) {
        this.status = status;
    }
    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getStatus() {
        return this.status;
    }
    public String getReason() {
        return this.reason;
    }
}
