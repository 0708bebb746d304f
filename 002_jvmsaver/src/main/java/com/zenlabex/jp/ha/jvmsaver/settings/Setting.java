/*
 * Loads settings into a Properties map, either from a file or from "key = value" strings, and then
 * rewrites each value in place using definition tables that subclasses supply. Each table row
 * pairs a key regex with a handler object. NormalizeSetting passes every matching key through that
 * handler, stores the result, and adds a default when no key matched. The handlers are inner
 * classes that share the enclosing arg array to build log messages; on bad input they either fall
 * back to a default or throw SettingException. Each read method asserts that param is still null,
 * so one instance is meant to be loaded once and then queried through the typed getters.
 */
package com.zenlabex.jp.ha.jvmsaver.settings;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;
import com.zenlabex.jp.ha.jvmsaver.exceptions.SettingException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 設定情報保持基底クラス
 */
public abstract class Setting {
	
	/** 設定ファイルの物理ファイル */
	protected String file = null;
	/** ログ出力用引数 */
	protected Object[] arg = new Object[6];
	/** 許可するファイルパスの最大長 */
	protected static final int MAX_PATH_LENGTH = 255;

	/** 設定ファイルparam保持 */
	protected Properties param = null;

	/**
	 * Resolves to the working directory itself: with a working directory of /app, the absolute
	 * form of ".." is /app/.., and its parent is /app.
	 */
	String ParentPath = new File("..").getAbsoluteFile().getParentFile().toString();

	/**
	 * 設定ファイル絶対パスを返却する。
	 * <DIV LANG="ja">
	 * @param path String 設定ファイルパス
	 * @param mode int 処理モード
	 * </DIV>
	 * @return String 設定ファイル絶対パス
	 */
	protected abstract String getPath(String path, int mode);

	/**
	 * 設定ファイルを読み込み、設定値を正規化する。
	 * <DIV LANG="ja">
	 * getParamDef、getAppendedParamDefの設定値定義に従って正規化する。<br>
	 * </DIV>
	 * @param path String 設定ファイルパス
	 * @param mode int 処理モード
	 * @throws SettingException 設定値誤りを通知例外
	 */
	public void read(String path, int mode) 
	throws SettingException , Throwable {
		assert (null != path);
		assert (param ==null);
		
		// Runs before anything is loaded, so a subclass can prepare state that its definition
		// tables depend on.
		initSizeParamName();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(getPath(path,mode));
			param = new Properties();
			param.load(fis);

			// The required table runs first, so the appended table sees values that the first pass
			// has already normalized.
			NormalizeSetting(getParamDef());
			NormalizeSetting(getAppendedParamDef());
			
		} catch (Throwable e) {
			throw e;
		} finally {
			// The finally block closes the stream on both success and failure; a SettingException
			// from normalization still reaches the caller after the close.
			if (null != fis) 	fis.close();
		}
	}

	/**
	 * "key = value"形式の配列から設定値を読み込む。
	 * <DIV LANG="ja">
	 * @param instr String[] "key = value"形式の設定値配列
	 * </DIV>
	 * @throws SettingException 設定値誤りを通知例外
	 */
	public void readCmnArray (String[] instr) 
	throws SettingException, Throwable {
		assert (param ==null);
		// arg[0] names the source in every handler log message; read never sets it, so messages
		// from a file read keep whatever arg[0] already held.
		arg[0] = "clp.conf";
		try{
			param = new Properties();
			for(int i = 0; i < instr.length; i++){
				// The limit of 2 keeps any later " = " in the value: "a = b = c" gives key "a" and
				// value "b = c". A line without " = " yields one element, and spstr[1] then throws
				// ArrayIndexOutOfBoundsException, which is rethrown.
				String[] spstr = instr[i].split(" = ", 2);
				param.setProperty(spstr[0], spstr[1]);
			}
			
			NormalizeSetting(getParamDef());
			NormalizeSetting(getAppendedParamDef());
			
			
		} catch (Throwable e) {
			throw e;
		}
	}
	
	/**
	 * "key = value"形式の配列から監視対象の設定値を読み込む。
	 * <DIV LANG="ja">
	 * targetnumがmax以上の場合は読み込みを中断する。
	 * </DIV>
	 * @param max int targetnumの上限(この値を含まない)
	 * @param instr String[] "key = value"形式の設定値配列
	 * @return boolean targetnumが上限以上の場合false
	 * @throws NumberFormatException targetnumが数値でない場合
	 */
	public boolean readMonArray (int max, String[] instr) 
	throws NumberFormatException , Throwable{
		assert (param ==null);
		arg[0] = "clp.conf";
		try{
		param = new Properties();
		for (int i = 0; i < instr.length; i++){
			String[] target = instr[i].split(" = ", 2);
			if(target[0].equals("targetnum")){
				// The limit is exclusive: with max 5, targetnum 5 returns false. In that case
				// param keeps only the lines read so far and is never normalized. A targetnum that
				// is not a number throws NumberFormatException.
				if(Integer.parseInt(target[1]) >= max){
					return false;
				}else{
					param.setProperty(target[0], target[1]);
				}
			}else{
				param.setProperty(target[0], target[1]);
			}
		}
		// The monitor-start table is applied before the two common tables.
		NormalizeSetting(getCheckParamf());
		NormalizeSetting(getParamDef());
		NormalizeSetting(getAppendedParamDef());
		}catch (Throwable e) {
			throw e;
		}
		return true;
	}
	
	/**
	 * 読み込み前の初期化を行う。下位クラスで必要に応じて実装する。
	 */
	protected void initSizeParamName(){
	}
	
	/**
	 * 必須定義の設定値定義を返却する。
	 * @return Object[][] 必須定義の設定値定義
	 */
	protected abstract Object[][] getParamDef();
	
	/**
	 * 設定値定義を返却する。
	 * @return Object[][] 設定値定義
	 */
	protected abstract Object[][] getAppendedParamDef();
	
	/**
	 * モニタ開始の設定値定義を返却する。
	 * @return Object[][] 設定値定義
	 */
	protected abstract Object[][] getCheckParamf();
	/**
	 * int型の設定値を返却する。
	 * @param name String 設定項目
	 * @return int 設定値
	 */
	public int getIntValue(String name) {
		assert (null != name);
		assert (null != param);
		String val = param.getProperty(name);
		// For a key that is absent, getProperty gives null and Integer.parseInt throws
		// NumberFormatException; getLongValue behaves the same way with Long.parseLong.
		return Integer.parseInt(val);
	}

	/**
	 * long型の設定値を返却する。
	 * @param name String 設定項目
	 * @return long 設定値
	 */
	public long getLongValue(String name) {
		assert (null != name);
		assert (null != param);
		String val = param.getProperty(name);
		return Long.parseLong(val);
	}

	/**
	 * String型の設定値を返却する。
	 * <DIV LANG="ja">
	 * @param name String 設定項目
	 * </DIV>
	 * @return String 設定値
	 */
	public String getStringValue(String name) {
		assert (null != name);
		assert (null != param);
		String val = param.getProperty(name);
		if (null == val) {
			// This reports a bad name only when assertions are enabled; otherwise the caller
			// receives null.
			assert (false); // 不正なNameが呼ばれたため。
			return null;
		}

		return val;
	}

	/**
	 * 設定値を正規化する。
	 * <DIV LANG="ja">
	 * 設定値定義の各行について、キーのパターンに一致する設定値を
	 * 定義された型通りに正規化する。
	 * IGetGroupValueの場合、別処理へ受け渡し
	 * </DIV>
	 * @param def_params Object[][] 設定値定義
	 * @throws SettingException 設定値誤りを通知例外
	 */
	private void NormalizeSetting(final Object[][] def_params) throws SettingException {
		if (null == def_params) return;

		for (int i = 0; i < def_params.length; ++i) {
			// Column 0 of a row holds the key pattern and column 1 holds the handler; the
			// handler's type decides which branch below runs.
			if (def_params[i][1] instanceof IGetGroupValue) {
				// グループ単位の処理は実装側に委ねる
				final IGetGroupValue target = (IGetGroupValue) def_params[i][1];
				// Group handlers receive no key or value and work directly on whatever state they
				// share.
				target.getvalue();
				
			} else {

				// The text in column 0 is compiled as a regex and must match a whole key, because
				// matches() is used.
				final Pattern p = Pattern.compile(def_params[i][0].toString());
				String val=null;
				String key= null;

				boolean hasVal = false; // 一個は設定値がPropertyに存在した。
				// setProperty here only replaces values of keys that already exist, so the key set
				// being iterated gains no entries.
				for (Object k : param.keySet()) {
					key =(String) k;
					if (p.matcher(key).matches()) {
						// キーが指定されたパターンに一致した場合のみ
						val = param.getProperty(key); 
						// The raw value is trimmed before any handler sees it.
						if (null!=val) val = val.trim();

						if (def_params[i][1] instanceof IGetParamValNoDefault) {
							// 空の結果は設定しない
							val = ((IGetParamValNoDefault) (def_params[i][1])).getvalue(key, val);
							// If this handler returns null or an empty string, the original
							// untrimmed value stays in place and hasVal is not set.
							if (null == val || val.equals(""))	continue;
							param.setProperty(key, val);
							hasVal = true;
						} else {
							// Any handler that is neither IGetParamValNoDefault nor IGetParamValue
							// fails this cast with ClassCastException.
							val = ((IGetParamValue) (def_params[i][1])).getvalue(key, val);
							param.setProperty(key, val);
							hasVal = true;
						}
					}
				}
				
				// 一致するキーが無い場合は既定値を設定する
				if (def_params[i][1] instanceof IGetParamValue && !hasVal) {
					// This runs only when no key matched, so val is still null and the pattern
					// text is used as the new key. Example: a row "port" with
					// GetParamIntValue(80,1,65535) and no port key calls parseInt(null), logs
					// setting_err_101, and stores port=80.
					val = ((IGetParamValue) (def_params[i][1])).getvalue(def_params[i][0].toString(), val);
					param.setProperty(def_params[i][0].toString(), val);
				}
			}
		}
		
	}

	/** 設定値タイプ数値文字列（キロバイト等表記も可）
	 *  範囲外の場合は既定値を返す
	 *   */
	protected class GetSizeValue implements IGetParamValue {
		/**
		 * Parsing goes through FileSizeFilter.strToNum, using the kb flag. Both bounds are
		 * inclusive, and on a parse failure or an out-of-range value the handler logs
		 * setting_err_101 with name, value, min, max and default, then returns the default.
		 */
		private long def;
		private long min;
		private long max;
		private boolean kb;
		protected GetSizeValue(long def, long min, long max) {
			this(def, min, max, true);
		}
		protected GetSizeValue(long def, long min, long max, boolean kb) {
			this.def = def;
			this.min = min;
			this.max = max;
			this.kb = kb;
		}
		public String getvalue(String name, String value) {
			long iv;
			try {
				iv = FileSizeFilter.strToNum(value,kb);
			} catch (Throwable e) {
				arg[1] = name;
				arg[2] = value;
				arg[3] = Long.toString(min);
				arg[4] = Long.toString(max);
				arg[5] = Long.toString(def);
				JVMSaverLogger.writeJVMSaverLog("setting_err_101",arg);
				return Long.toString(def);
			}
			// Example: with min 1 and max 100, "200" logs and returns def, while "100" is kept.
			if (iv < min || iv > max) {
				arg[1] = name;
				arg[2] = value;
				arg[3] = Long.toString(min);
				arg[4] = Long.toString(max);
				arg[5] = Long.toString(def);
				JVMSaverLogger.writeJVMSaverLog("setting_err_101",arg);
				return Long.toString(def);
			} 

			return Long.toString(iv);
		}
	}	
	/** 設定ファイルの値に関わらず固定のサイズ値を返す。 */
	protected class GetStaticSizeValue implements IGetParamValue {
		/**
		 * The configured value is ignored. Because this class is an IGetParamValue,
		 * NormalizeSetting also stores this constant when the key is missing.
		 */
		private long val;
		private boolean kb;
		protected GetStaticSizeValue(long val) {
			this.val = val;
			this.kb = true;
		}
		public String getvalue(String name, String value) {
		return Long.toString(val);
		}
	}	
	/**
	 * hh:mm形式の時刻をhhmmの数値文字列に変換する。不正な場合は"0000"を返す。
	 */
	protected class GetTimedRotationValue implements IGetParamValue {
		protected String def = null;
		protected GetTimedRotationValue(String def) {
			assert (null != def);
			this.def = def;
		}

		public String getvalue(String name, String value) {
			if (null == value || value.length() == 0) {
				arg[1] = name;
				arg[2] = value;
				arg[3] = def;
				JVMSaverLogger.writeJVMSaverLog("setting_err_103",arg);
				return "0000";
			}
			
			// Each part allows one or two digits, so the two nextInt calls always find a number on
			// each side of the colon.
			Pattern p = Pattern.compile("\\d{1,2}:\\d{1,2}");
			Matcher ma = p.matcher(value.trim());
			boolean isTime = ma.matches();		// hh:mmのパターンかチェック
			String timeString = "0000";
			if(isTime){
				Scanner scan = new Scanner(value.trim());			
				// ':'で区切って時刻の値を取得
				scan.useDelimiter(":");
				int hour = scan.nextInt();
				int minute = scan.nextInt();
				// hhの時刻の値が0-23の範囲か、mmの時刻の値が0-59の範囲かチェック
				if((hour >= 0 && hour <= 23) && (minute >= 0 && minute <= 59)){
					// 時刻の値が正常の場合、時刻の値を数値に変換
					int timeNum = (hour * 100) + minute;
					// The result has no leading zeros: "7:05" becomes "705" and "00:30" becomes
					// "30".
					timeString = Integer.toString(timeNum);
				}else{
					// 時刻の値が異常の場合、警告ログを出力
					isTime = false;
				}
			}
			// 時刻のフォーマットがhh:mmのパターンでない場合、警告ログを出力
			if(isTime == false){
				arg[1] = name;
				arg[2] = value;
				arg[3] = def;
				JVMSaverLogger.writeJVMSaverLog("setting_err_103",arg);
				// Every failure returns "0000"; def appears only in the log text and is never
				// returned. For example, "24:00" fails the hour check and lands here.
				return "0000";
			}
			return timeString;
		}
	}
	/**
	 * Parses a decimal int and keeps it only when it lies within min..max inclusive; otherwise it
	 * logs setting_err_101 and returns def. The flag defaults to 1.
	 */
	protected class GetParamIntValue implements IGetParamValue {
		private int def;
		private int min;
		private int max;
		private int flag = 1;

		protected GetParamIntValue(int def, int min, int max) {
			this.def = def;
			this.min = min;
			this.max = max;
		}
		protected GetParamIntValue(int def, int min, int max, int flag) {
			this.def = def;
			this.min = min;
			this.max = max;
			this.flag = flag;
		}
		
		public String getvalue(String name, String value) {
			if(flag != 1){
				// Any flag other than 1 turns the setting off: the handler returns "0" without
				// looking at the value.
				return "0";
			}
			int iv;
			try {
			iv = Integer.parseInt(value);
			} catch (Throwable e) {
			arg[1] = name;
			arg[2] = value;
			arg[3] = Long.toString(min);
			arg[4] = Long.toString(max);
			arg[5] = Long.toString(def);
			JVMSaverLogger.writeJVMSaverLog("setting_err_101",arg);
			return Integer.toString(def);
			}
			if (iv < min || iv > max) {
			arg[1] = name;
			arg[2] = value;
			arg[3] = Long.toString(min);
			arg[4] = Long.toString(max);
			arg[5] = Long.toString(def);
			JVMSaverLogger.writeJVMSaverLog("setting_err_101",arg);
			return Integer.toString(def);
			}
	
			return Integer.toString(iv);
		}
	}
	/**
	 * Applies the same parse and inclusive range check as GetParamIntValue, but falls back to def
	 * without writing any log entry.
	 */
	protected class GetLogParamIntValue implements IGetParamValue {
		private int def;
		private int min;
		private int max;

		protected GetLogParamIntValue(int def, int min, int max) {
			this.def = def;
			this.min = min;
			this.max = max;
		}

		public String getvalue(String name, String value) {
			int iv;
			try {
			iv = Integer.parseInt(value);
			} catch (Throwable e) {
			return Integer.toString(def);
			}
			if (iv < min || iv > max) {
			return Integer.toString(def);
			}
	
			return Integer.toString(iv);
		}
	}
	/** 設定ファイルの値に関わらず固定のInt値を返す。 */
	protected class GetStaticIntValue implements IGetParamValue {
		private int val;
		protected GetStaticIntValue(int val) {
			this.val = val;
		}
		public String getvalue(String name, String value) {
			return Integer.toString(val);
		}
	}
	/**
	 * コマンド指定の設定値。先頭のファイルが存在することをチェックする。
	 */
	protected class GetParamCmdFile implements IGetParamValue {
		private String def;
		protected GetParamCmdFile(String def) {
			assert (null != def);
			this.def = def;
		}
		public String getvalue(String name, String value) throws SettingException {
			if (null == value || value.length() == 0) {
				// An empty value returns def at once, and def gets neither the length check nor
				// the existence check.
				return value = def;
			}
			
			//" のみは仕様上不正
			String[] chk;
			chk = value.split("\"");
							
			// String.split drops trailing empty strings, so a value made only of quotes, such as
			// "\"\"", splits to zero parts and falls back to def.
			if(0 == chk.length) return value = def;
			
			if (value.length() > MAX_PATH_LENGTH) {
			    // ファイルパス長の制限を超えた
				arg[1] = name;
				arg[2] = value;
				arg[3] = def;
				JVMSaverLogger.writeJVMSaverLog("setting_err_103",arg);
				// The over-long value is replaced by def, and def then goes through the same
				// command parsing and existence check.
				value = def;
			}
			
			String[] filename = null;
			
			// When the OS name does not contain "windows", tabs count as spaces, all quotes are
			// removed, and the first space-separated token is the command file. On Windows, the
			// first quote is dropped and the text up to the next quote is used, so "\"C:\\a
			// b\\x.exe\" -v" checks C:\a b\x.exe.
			if(JVMSaverMain.current_os.indexOf("windows")<0){
				//(tabで区切る事もある）
				filename = value.replace("\t", " ").replace("\"", "").split(" ");
			} else {
					filename = value.replaceFirst("\"", "").split("\"");
			}
			
			File f = new File(filename[0]);
			if (!isExist(f)) {
				arg[1] = name;
				arg[2] = value;	
				JVMSaverLogger.writeJVMSaverLog("setting_err_005",arg);
				throw new SettingException("error: file/dir must exist." + " param = " +name +".");
			}
			return value;
		}
		/**
		 * Subclasses override this check; GetParamRequireDir tests for a directory instead of a
		 * file.
		 */
		protected boolean isExist(File f) {
			return f.isFile();
		}
	}
	
	/**
	 * 存在が必須のファイルパスの設定値
	 */
	protected class GetParamRequireFile implements IGetParamValue {
		private String def;
		protected GetParamRequireFile(String def) {
			assert (null != def);
			this.def = def;
		}
		public String getvalue(String name, String value) throws SettingException {
			if (null == value || value.length() == 0) {
				arg[1] = name;
				arg[2] = value;
				arg[3] = def;
				JVMSaverLogger.writeJVMSaverLog("setting_err_103",arg);
				// An empty value is logged and replaced by def, and def still has to pass the
				// existence check below.
				value = def;
			}
			//".."でかこまれている場合、\"を削除し、値を取り出す
			boolean quoted = value.startsWith("\"") && value.endsWith("\"");
			if (quoted){
				
				String original = value;
				// Only one pair of surrounding quotes is removed; a value of just two quotes
				// becomes empty and falls back to def.
				value = value.substring(1, value.length()-1 );
				
				if(value.length() == 0 ){
					arg[1] = name;
					arg[2] = original;
					arg[3] = def;
					JVMSaverLogger.writeJVMSaverLog("setting_err_103",arg);
					value = def;				}
			}
			
			if (value.length() > MAX_PATH_LENGTH) {
				// ファイルパス長の制限を超えた
				arg[1] = name;
				arg[2] = value;
				arg[3] = def;
				JVMSaverLogger.writeJVMSaverLog("setting_err_103",arg);
				value = def;
			}
						
			String[] filename = null;
			if(JVMSaverMain.current_os.indexOf("windows")<0){
				// A quoted value is checked whole. Otherwise quotes are not removed here, so a value
				// quoted only at one end keeps that quote in the checked name.
				filename = quoted ? new String[] { value } : value.replace("\t", " ").split(" ");
				}else{
				filename = value.replaceFirst("\"", "").split("\"");
				}
			File f = new File(filename[0]);
			
			if (!isExist(f)) {
				arg[1] = name;
				arg[2] = value;	
				JVMSaverLogger.writeJVMSaverLog("setting_err_005",arg);
				// A missing file is fatal: it is logged as setting_err_005 and NormalizeSetting
				// stops with SettingException.
				throw new SettingException("error: file/dir must exist." + " param = " +name +".");
			}
			
			return value;
		}
		protected boolean isExist(File f) {
			return f.isFile();
		}
	}
	/**
	 * 存在が必須のディレクトリパスの設定値。末尾に区切り文字を付加する。
	 */
	protected class GetParamRequireDir extends GetParamRequireFile {
		protected GetParamRequireDir(String def) {
			super(def);
		}
		public String getvalue(String name, String value) throws SettingException {
			// super.getvalue calls this class's isExist through dynamic dispatch, so the existence
			// check here requires a directory.
			String v2 = super.getvalue(name, value);
			// Example: "/opt/app" becomes "/opt/app/", while "/opt/app/" is left unchanged.
			if (v2.charAt(v2.length() - 1) != File.separatorChar) {
				v2 = v2 + File.separatorChar;
			}
			return v2;
		}
		protected boolean isExist(File f) {
			return f.isDirectory();
		}
	}
	/**
	 * jrapath配下のファイルパスの設定値。未設定の場合は空文字を返す。
	 */
	protected class GetParamFile extends GetParamRequireFile {
		protected GetParamFile(String def) {
			super(def);
		}
		public String getvalue(String name, String value) throws SettingException {
			if (null == value || value.length() == 0) {
				// Unlike the parent class, an empty value is allowed and stored as "" without any
				// existence check; a value of exactly two quotes is treated the same way.
				return value = "";
			}
			if (value.startsWith("\"") && value.endsWith("\"")){
				if(value.length()<3){
				//" " 2つのみの場合は空の場合と同じ扱い
				return value = "";
				}
			}
			// Relative values are resolved under jrapath before the existence check, and the full
			// prefixed path is what is stored. A quoted value gets the prefix inside its quotes.
			value = value.startsWith("\"") ? "\"" + JVMSaverMain.jrapath + File.separator + value.substring(1)
					: JVMSaverMain.jrapath + File.separator + value;
			// Example: with jrapath /opt/jra, "conf/a.txt" becomes "/opt/jra/conf/a.txt", and that
			// full path is both checked and returned.
			return super.getvalue(name, value);
		}
	}
	/**
	 * 左右の " を削除してからチェックする文字列の設定値
	 */
	protected class GetParamStrValue2 extends GetParamStrValue {
		protected GetParamStrValue2() {
			super();
		}
		protected GetParamStrValue2(String def) {
			super(def);
		}
	
		public String getvalue(String name, String value) {
			if (null == value || value.length() == 0) {
				value = def;
			}
			// "file.txt" のように左右の " は削除。
			if (value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length()-1 );
			// The parent class then handles the empty-value and allowed-value checks on the
			// unquoted text.
			return super.getvalue(name, value);
		}
	}
	
	/**
	 * A handler for a whole table row: NormalizeSetting calls it once, with no key and no value.
	 */
	protected interface IGetGroupValue {
		public abstract void getvalue() throws SettingException;
	}
	
	/**
	 * The normal per-key handler; its result is always stored, and it is also called to supply a
	 * default for a missing key.
	 */
	protected interface IGetParamValue {
		public abstract String getvalue(String name, String value) throws SettingException;
	}
	
	/**
	 * Has the same signature as IGetParamValue but is a separate type, so NormalizeSetting skips
	 * empty results and never inserts a default for it.
	 */
	protected interface IGetParamValNoDefault {
		public abstract String getvalue(String name, String value) throws SettingException;
	}
	
	/** 設定ファイルの値に関わらず固定のファイルパスをチェックして返す。 */
	protected class GetStaticRequireFile  extends GetParamRequireFile {
		String val;
		protected GetStaticRequireFile(String def) {
			super(def);
			this.val = def;
		}
		
		public String getvalue(String name, String value) throws SettingException {
			// The configured value is ignored, and the fixed path is checked on every call.
			return super.getvalue(name, this.val);
		}
	}
	/**
	 * Checks a fixed directory path instead of the configured value; the trailing separator is
	 * added by GetParamRequireDir.
	 */
	protected class GetStaticRequireDir extends GetParamRequireDir {
		String val;
		protected GetStaticRequireDir(String def) {
			super(def);
			this.val = def;
		}
		
		public String getvalue(String name, String value) throws SettingException {
			return super.getvalue(name, this.val);
		}
	}
	
	/**
	 * 設定値定義タイプ、文字列
	 * 許容値の一覧が指定された場合、大文字小文字を区別せずに一致をチェックする。<BR>
	 */
	protected class GetParamStrValue implements IGetParamValue {
		protected String def = null;
		private String[] en = null;
		private boolean promptNull = true;
		protected GetParamStrValue() {
	    	this("");
	    	// This runs after this(""), so a handler built with no arguments returns "" for a
	    	// blank value without logging.
	    	promptNull = false;
	    }
		protected GetParamStrValue(String def) {
    	assert (null != def);
    	this.def = def;
	    }
	    protected GetParamStrValue(String def, String[] enumValues) {
	    	assert (null != def);
	    	this.def = def;
	    	this.en = enumValues;
	    }
	
		public String getvalue(String name, String value) {
			if (null == value || value.trim().length() == 0) {
				// 値がnull、もしくは、空白の時
				if (null == en || en.length == 0) {
					if(promptNull){
					arg[1] = name;
					arg[2] = value;
					arg[3] = def;
					JVMSaverLogger.writeJVMSaverLog("setting_err_103",arg);
					}
					return def;
				}
				/* 許容値の一覧と空文字で照合する */
				value = "";
			}
	
			if (null == en || en.length == 0) {
				return value;
			}
	
			String sen = "";
			for (int i = 0; i < en.length; i++) {
				// Builds the allowed-value list for the log message, with a trailing comma; for
				// example {"on","off"} gives "on,off,".
				sen += en[i];
				sen += ",";
				
				// The match ignores case but returns the value as written, so "ON" stays "ON"
				// rather than becoming "on".
				if ( 0 == en[i].compareToIgnoreCase(value) ) return value;
			}
	
			arg[1] = name;
			arg[2] = value;
			arg[3] = sen;
			arg[4] = def;
			JVMSaverLogger.writeJVMSaverLog("setting_err_102",arg);
			return def;
		}
	}
}
