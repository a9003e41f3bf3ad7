/*
 * Treats null, empty and whitespace-only strings (e.g. "  ") as empty.
 */
package com.yy.android.udbopensdk.utils;

/**
 * 
 * 常用字符串工具
 */
public class StringsUtils {

  public static boolean isEmpty(String str) {
    if (str == null || str.trim().length() == 0) {
      return true;
    }
    return false;
  }

}
