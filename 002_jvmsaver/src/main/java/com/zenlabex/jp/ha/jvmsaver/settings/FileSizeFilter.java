/*
 * Converts a size string such as 512, 64K, 2M or 1G into a kilobyte count, and returns -1 when the
 * trimmed text is not digits followed by an optional K, M or G.
 */
package com.zenlabex.jp.ha.jvmsaver.settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSizeFilter 
{

  // 1キロバイトのバイト数
  public static final int KBYTES = 1 * 1024;
  // 1メガバイトのバイト数
  public static final int MBYTES = 1024 * KBYTES;
  
  /**
   * Bare numbers of two or more digits are kilobytes when i_kb_ is true and megabytes otherwise. A
   * single digit is returned as is in both cases. Digits beyond int range make parseInt throw
   * NumberFormatException.
   */
  public static long strToNum(String i_size_, boolean i_kb_){
    long i_size = 0l;
    
    i_size_ = i_size_.trim();
    Pattern p = Pattern.compile("[0-9]+[KkMmGg]?");
    Matcher m = p.matcher(i_size_);
    boolean result = m.matches();
    
    if(!result){
      i_size = -1l;
    }else if(i_size_.length() > 1){
      String chk_k  = i_size_.substring(0,  i_size_.length() - 1);
      String last = i_size_.substring(i_size_.length() - 1, i_size_.length());
      
      int chk_i = Integer.parseInt(chk_k);
      if(last.toLowerCase().equals("k")){
        i_size = chk_i;
      }else if(last.toLowerCase().equals("m")){
        // For example, 2M gives 2 * 1024 = 2048. The 1l factor makes the product long, so G values
        // do not overflow int.
        i_size = chk_i * 1l * KBYTES;
      }else if(last.toLowerCase().equals("g")){
        i_size = chk_i * 1l * MBYTES;
      }else if(!i_kb_){
        i_size = Integer.parseInt(i_size_) * 1l * KBYTES;
      }else{
        // KB指定で単位文字がないときはそのまま数値とする
        i_size = Integer.parseInt(i_size_);
      }
    }else{
      // 1文字の場合はそのまま数値とする
      i_size = Integer.parseInt(i_size_);
    }
    
    return i_size;
  }

}
