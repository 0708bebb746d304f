package com.zenlabex.jp.ha.jvmsaver.monitor;

import com.zenlabex.jp.ha.jvmsaver.exceptions.MonitorException;

import java.util.HashMap;

/**
 * IResourceMonitor
 * リソース監視のインタフェース<br>
 */
public interface IResourceMonitor {
    /**
     * 監視項目の値を取得する<br>
     */
    public void get() throws MonitorException;

    /**
     * 取得した情報を解析する<br>
     */
    public HashMap<String, AnalyzeResult> analyze(int error_count,
                                                  int mornitor_status);
}
