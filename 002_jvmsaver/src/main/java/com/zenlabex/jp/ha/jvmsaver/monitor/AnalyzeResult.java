package com.zenlabex.jp.ha.jvmsaver.monitor;

/**
 * AnalyzeResult
 * 解析結果を保持するクラス<br>
 */
public class AnalyzeResult {
    /**
     * 1 means no threshold was exceeded; the monitors set 0 when one is.
     */
    private int status = 1;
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
