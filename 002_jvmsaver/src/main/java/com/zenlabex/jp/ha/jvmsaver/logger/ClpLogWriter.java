package com.zenlabex.jp.ha.jvmsaver.logger;

import java.util.HashMap;

/**
 * clpjrashmwriteライブラリのイベントログを出力するAPIを呼び出し、
 * イベントログ出力フラグを渡す
 */
public class ClpLogWriter {
	HashMap<String, Integer> MsgMap = new HashMap<String, Integer>();
	private static final String notres = "0";

	/*
	 * ネイティブライブラリを読込む
	 */
	static {
		// Runs once when the class loads; if the library cannot be loaded, class initialization
		// fails and no writer can be created.
		System.loadLibrary("clpjrashmwrite");
	}

	/**
	 * イベントログ出力フラグの配列
	 * フラグに対応するイベントログメッセージIDを定義
	 */
	private void MsgInit(){

	    // Several flags share ID 0, and both abnormal-change flags share 12.
	    MsgMap.put("MON_START_MSG",new Integer(0));

	    MsgMap.put("NOT_CONNECT_MSG", new Integer(11));
	    MsgMap.put("CONNECT_MSG", new Integer(0));

	    MsgMap.put("CHANGE_ABNORMAL_MSG", new Integer(12));
	    MsgMap.put("CHANGE_NORMAL_MSG", new Integer(0));

	    MsgMap.put("WL_CHANGE_ABNORMAL_MSG", new Integer(12));
	    MsgMap.put("WL_CHANGE_NORMAL_MSG", new Integer(0));

        MsgMap.put("ERROR_MSG", new Integer(99));
 	}

	/**
	 * イベントログを出力するネイティブ関数
	 * @param   msg_id イベントログ出力メッセージID
	 * @param   monres_name 監視リソース名
	 * @param   abnormal_res 異常リソース
	 * @return  ネイティブ関数の戻り値
	 */
	public static synchronized native int WriteClpLog(int msg_id, String monres_name, String abnormal_res);

	/**
	 * メッセージタイプ判別
	 * @param   msg イベントログ出力フラグ
	 * @return  判別後のイベントログ出力メッセージID、未定義のフラグの場合はERROR_MSGのID
	 */
	private int ClpLog(String msg){
		int ret = 0;

		// The map is refilled on every call; put overwrites existing keys, so entries never
		// duplicate.
		MsgInit();

		// A null or unknown flag falls back to the ERROR_MSG ID, 99.
		if ( MsgMap.get(msg) == null ) {
			ret = MsgMap.get("ERROR_MSG").intValue();
			return ret;
		} else {
			ret = MsgMap.get(msg).intValue();
			return ret;
		}
	}

	/**
	 * ClpLogWriter呼び出しメソッド
	 * WriteClpLogを呼び出す
	 * @param   msg イベントログ出力フラグ
	 * @param   monres_name 監視リソース名
	 * @return  ret WriteClpLogの戻り値
	 */
	public int CallDll(String msg,String monres_name){
	    int ret = 0;
	    int msgid;

	    msgid = ClpLog(msg);
	    // Passes notres ("0") as the abnormal resource.
	    ret =  WriteClpLog(msgid,monres_name,notres);

	    return ret;
	}

	/**
	 * ClpLogWriter呼び出しメソッド
	 * WriteClpLogを呼び出す
	 * @param   msg イベントログ出力フラグ
	 * @param   monresname 監視リソース名
	 * @param   abnormal_res 異常リソース（未指定の場合は"0"）
	 * @return  ret WriteClpLogの戻り値
	 */
	public int CallDll(String msg,String monresname, String abnormal_res){
	    int ret = 0;
	    int msgid;

	    msgid = ClpLog(msg);
        // A null or empty abnormal resource becomes "0", the same value the two-argument overload
        // sends.
        if ( abnormal_res == null || abnormal_res.length() == 0 ) {
            abnormal_res = notres;
        }
	    ret =  WriteClpLog(msgid,monresname,abnormal_res);

	    return ret;
	}

}
