/*
 * Defines the parameter schema for jvmsaver.conf. getPath builds the file name under the startup
 * directory and stores it in the inherited file field and arg[0]. getParamDef returns rows that
 * pair each key constant with a getter object holding its default and accepted values, and it adds
 * three extra rows only when JVMSaverMain.current_os lacks "windows". The static path_log_default
 * and path_srv_default are read when getParamDef runs, so they must be assigned before it is
 * called. GetParamMailValue rewrites semicolon-separated address lists into angle-bracketed form.
 */
package com.zenlabex.jp.ha.jvmsaver.settings;

import com.zenlabex.jp.ha.jvmsaver.JVMSaverMain;

import java.util.ArrayList;
import java.util.Arrays;

public class JVMSaverConf extends Setting{

  // jvmsaver設定 パラメータ名定義
  public static final String log_level = "log.level";
  public static final String log_maxsize = "log.maxsize";
  public static final String log_count = "log.count";
  public static final String log_timerotation_point = "log.timerotation.point";
  public static final String log_timerotation_interval = "log.timerotation.interval";
  public static final String log_rotation_common = "log.rotation.common";
  public static final String log_rotation_jvmsaver = "log.rotation.jvmsaver";
  public static final String log_rotation_jvmmemory = "log.rotation.jvmmemory";
  public static final String log_rotation_jvmruntime = "log.rotation.jvmruntime";
  public static final String log_rotation_jvmthread = "log.rotation.jvmthread";
  public static final String log_rotation_jvmgc = "log.rotation.jvmgc";
  public static final String log_rotation_wlthreadpool = "log.rotation.wlthreadpool";
  public static final String log_rotation_wlworkmanager = "log.rotation.wlworkmanager";
  public static final String log_rotation_jvmobjects = "log.rotation.jvmobjects";
  public static final String jvm_count = "jvm.count";
  public static final String connect_wait = "connect.wait";
  public static final String connect_retry = "connect.retry";
  public static final String reconnect_compare = "reconnect.compare";
  public static final String measure_retry = "measure.retry";
  public static final String measure_interval = "measure.interval.value";
  public static final String measure_interval_gc = "measure.interval.gc";
  public static final String measure_interval_objects = "measure.interval.objects";
  public static final String change_count = "change.count";
  public static final String action_wait = "action.wait";
  public static final String wl_queue_measure_interval = "wl.queue.measure.interval";
  public static final String wl_queue_average_interval = "wl.queue.average.interval";
  public static final String wl_queue_change_count = "wl.queue.change.count";
  public static final String wl_queue_retry = "wl.queue.retry";
  public static final String email_from = "email.from";
  public static final String email_to = "email.to";
  public static final String email_subject = "email.subject";
  public static final String email_smtp = "email.smtp";
  public static final String path_log = "path.log";
  public static final String path_gap = "path.gap";
  public static final String path_proc = "path.proc";
  public static final String admin_port = "admin.port";
  public static final String monitor_interval = "monitor.interval";
  
  // 初期値設定用ログファイルディレクトリ
  public static String path_log_default = null;
  // 初期値設定用サーバ起動ディレクトリ
  public static String path_srv_default = null;
  
  /**
   * 設定ファイルパス取得
   * @param startup_path_ 設定ファイル格納ディレクトリ
   * @param index_ ファイルパス要素番号
   * @return 設定ファイルパス
   */
  protected String getPath(String startup_path_, int index_){
    // startup_path_ is joined with no separator, so it must already end with one.
    file = startup_path_ + "jvmsaver.conf";
    arg[0] = file;
    return file;
  }  

  /**
   * 設定ファイル内容取得定義クラス
   * @return 設定ファイル内容取得定義クラス配列
   */
  protected Object[][] getParamDef(){
    // Rows go into a list first so that the OS-specific rows can be appended after the common
    // ones.
    ArrayList<Object[]> array = new ArrayList<Object[]>();
    // Each row is {key, getter}. In every numeric triple the first value lies between the second
    // and third, for example log.count 10 within 2..1000. path.log gets the current value of
    // path_log_default, so reassigning that field later does not change a table that is already
    // built.
    Object[][] def_params = {
      {JVMSaverConf.log_level,
         new GetParamStrValue("INFO", new String[]{"DEBUG","INFO","WARN","ERROR","FATAL"})},
      {JVMSaverConf.log_maxsize,
         new GetSizeValue(3072L, 200L, 2097151L)},
      {JVMSaverConf.log_count,
         new GetParamIntValue(10,2,1000)},
      {JVMSaverConf.log_timerotation_point,
         new GetTimedRotationValue("00:00")},
      {JVMSaverConf.log_timerotation_interval,
         new GetParamIntValue(24,1,8784)},
      {JVMSaverConf.log_rotation_common,
         new GetParamIntValue(1,0,2)},
      {JVMSaverConf.log_rotation_jvmsaver,
         new GetLogParamIntValue(1,1,2)},
      {JVMSaverConf.log_rotation_jvmmemory,
         new GetLogParamIntValue(1,1,2)},
      {JVMSaverConf.log_rotation_jvmruntime,
         new GetLogParamIntValue(1,1,2)},
      {JVMSaverConf.log_rotation_jvmthread,
         new GetLogParamIntValue(1,1,2)},
      {JVMSaverConf.log_rotation_jvmgc,
         new GetLogParamIntValue(1,1,2)},
      {JVMSaverConf.log_rotation_wlthreadpool,
         new GetLogParamIntValue(1,1,2)},
      {JVMSaverConf.log_rotation_wlworkmanager,
         new GetLogParamIntValue(1,1,2)},
      {JVMSaverConf.jvm_count,
         new GetParamIntValue(25,1,512)},
      {JVMSaverConf.connect_wait,
         new GetParamIntValue(30,15,60)},
      {JVMSaverConf.connect_retry,
         new GetParamIntValue(3,1,5)},
      {JVMSaverConf.reconnect_compare,
         new GetParamIntValue(0,0,1)},
      {JVMSaverConf.measure_retry,
         new GetParamIntValue(10,1,1440)},
      {JVMSaverConf.measure_interval,
         new GetParamIntValue(60,15,600)},
      {JVMSaverConf.measure_interval_gc,
         new GetParamIntValue(120,15,600)},
      {JVMSaverConf.change_count,
         new GetParamIntValue(5,1,10)},
      {JVMSaverConf.action_wait,
         new GetParamIntValue(60,30,300)},
      {JVMSaverConf.wl_queue_measure_interval,
         new GetParamIntValue(60,15,600)},
      {JVMSaverConf.wl_queue_average_interval,
         new GetParamIntValue(300,15,600)},
      {JVMSaverConf.wl_queue_change_count,
         new GetParamIntValue(5,1,10)},
      {JVMSaverConf.wl_queue_retry,
         new GetParamIntValue(3,1,5)},
      {JVMSaverConf.email_from,
         new GetParamMailValue()},
      {JVMSaverConf.email_to,
         new GetParamMailValue()},
      {JVMSaverConf.email_subject,
         new GetParamStrValue()},
      {JVMSaverConf.email_smtp,
         new GetParamStrValue()},
      {JVMSaverConf.path_log,
         new GetStaticRequireDir(path_log_default)},
      {JVMSaverConf.path_gap,
         new GetParamFile("")},
      {JVMSaverConf.admin_port,
         new GetParamIntValue(25500,10000,65535)},
      {JVMSaverConf.monitor_interval,
         new GetStaticIntValue(1)}
     };

         
    array.addAll(Arrays.asList(def_params));

    
    // Any OS name without the lower-case text "windows" adds the jvmobjects rotation, objects
    // interval and proc path rows. path.proc gets path_srv_default as it is at this call.
    if(JVMSaverMain.current_os.indexOf("windows") < 0){
      Object[][] def_params_linux = {
        {JVMSaverConf.log_rotation_jvmobjects,
           new GetStaticIntValue(1)},
        {JVMSaverConf.measure_interval_objects,
           new GetStaticIntValue(24)},
        {JVMSaverConf.path_proc,
           new GetParamFile(path_srv_default)}
      };
      array.addAll(Arrays.asList(def_params_linux));
      
    }
    
    // Copies each row's name and getter into a new two-column array, keeping the common rows first
    // and the OS-specific rows after them.
    Object[][] def_params_arr = new Object[array.size()][2];
    for(int i = 0; i < array.size(); i++){
      def_params_arr[i][0] = array.get(i)[0];
      def_params_arr[i][1] = array.get(i)[1];
    }
    
    return def_params_arr;
  }
 
  protected Object[][] getAppendedParamDef(){
    return null;
  }

  // 設定ファイル内容取得定義クラス定義
  // メール設定値取得用
 protected class GetParamMailValue extends GetParamStrValue{

    protected GetParamMailValue(){
      super();
    }

    /**
     * Example: " a@x ; <b@y> " splits into " a@x " and " <b@y> ". The first trims to <a@x>; the
     * second loses its brackets to b@y and becomes <b@y>, which gives "<a@x>;<b@y>".
     */
    public String getvalue(String name, String v){
      // Null or empty input returns the inherited def unchanged.
      if(v == null || v.equals("")) return def;
      
      // split drops trailing empty strings, so a trailing semicolon adds no entry, while an empty
      // segment between two semicolons becomes <>.
      String[] mails = v.split(";");
      
      String m = "";
      String data_mails = "";
      int i = 0; 
      // セミコロン区切りの各メールアドレスを<>で囲む
      for(String mail : mails){
        i++;
        mail = mail.trim();
        // replace turns every < in the address into a space, not only the leading one; these
        // spaces are trimmed off before the address is wrapped.
        if(mail.startsWith("<")){
          mail = mail.replace("<", " ");
        }
        if(mail.endsWith(">")){
          mail = mail.replace(">", " ");
        }
        m = "<" + mail.trim() + ">";
        // The counter i identifies the last address, so no semicolon follows it.
        if(i < mails.length){
          data_mails += m;
          data_mails += ";";
        }else{
          data_mails += m;
        }
      }
      return data_mails;
    }
  }

  protected Object[][] getCheckParamf(){
    return null;
  }
  
}
