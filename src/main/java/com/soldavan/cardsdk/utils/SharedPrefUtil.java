/*
 * Wraps one private SharedPreferences file behind static methods. Call init first: it sets the
 * shared context, preferences and editor that every write and the list read rely on. A list is
 * stored as one size key plus one string key per index.
 */
package com.soldavan.cardsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * sharedpreference方法封装
 */
public class SharedPrefUtil {
	private static Context mContext;
	private static final String SPNAME = "EtcSdkCfg1";
	private static SharedPreferences.Editor editor;
	private static SharedPreferences sharedPreferences;

	public static void init(Context context) {

		try {
			// Only the first non-null context is kept. Later calls change nothing, so the same
			// file and editor are reused.
			if (context != null && mContext == null) {
				mContext = context;
				sharedPreferences = mContext.getSharedPreferences(SPNAME,
						Context.MODE_PRIVATE);
				editor = sharedPreferences.edit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Context getContext() {
		return mContext;
	}

	/** 存储字符串 */
	public static boolean putString(String key, String value) {
		try {
			if (TextUtils.isEmpty(key)) {
				return false;
			}
			// Without init the editor is null and the write returns false. commit writes
			// synchronously and returns whether it succeeded.
			if (editor != null && key != null) {
				editor.putString(key, value);
				return editor.commit();
			}
		} catch (Exception e) {

		}
		return false;
	}

	/** 获取字符串 */
	public static String getString(String key) {
		String value = "";
		try {
			if (TextUtils.isEmpty(key)) {
				return "";
			}
			// Falls back to opening the file from the stored context, and returns an empty string
			// when neither exists.
			if (sharedPreferences == null) {
				if (mContext == null) {
					return "";
				}
				sharedPreferences = mContext.getSharedPreferences(SPNAME,
						Context.MODE_PRIVATE);
			}
			value = sharedPreferences.getString(key, "");
		} catch (Exception e) {
			value = "";
		}
		return value;
	}

	/** 存储list */
	public static boolean saveArray(List mArrayList) {
		// An empty list stores nothing and returns false. For example, ["a", "b"] writes
		// cardLoadSize 2, cardLoad_0 "a" and cardLoad_1 "b", each element stored through toString.
		if (editor != null && mArrayList.size() != 0) {
			editor.putInt("cardLoadSize", mArrayList.size());
			for (int i = 0; i < mArrayList.size(); i++) {
				editor.putString("cardLoad_" + i, mArrayList.get(i).toString());
			}
			return editor.commit();
		} else {
			return false;
		}

	}

	/** 读取list */
	public static List<String> getListData() {
		List<String> arrays = new ArrayList<String>();
		// Reads the preferences field directly, so init must have run first. A missing size key
		// gives an empty list.
		int size = sharedPreferences.getInt("cardLoadSize", 0);
		for (int i = 0; i < size; i++) {
			arrays.add(sharedPreferences.getString("cardLoad_" + i, ""));
		}
		return arrays;
	}

	/** 清除list */
	public static void clearList(List<String> mArrayList) {
		// Only indices below the given list's size are removed, so pass the list that was saved to
		// drop every element key.
		editor.putInt("cardLoadSize", 0);
		for (int i = 0; i < mArrayList.size(); i++) {
			editor.remove("cardLoad_" + i);
		}
		editor.commit();
	}

	/** 清除指定key */
	public static void clearKey(String key) {
		if (editor != null) {
			editor.remove(key);
			editor.commit();
		}
	}
	/** 清除所有 */
	public static void clearAll() {
		if (editor != null) {
			editor.clear();
			editor.commit();
		}
	}

}
