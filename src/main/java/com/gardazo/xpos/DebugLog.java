/*
 * Static wrappers around Android Log that print only while debugEnabled is set, except the two
 * Always methods, which depend on alwaysLog instead. The untagged methods log under TAG, the
 * WithTag ones take the caller's tag, and the Int variants print the number as decimal text.
 */
package com.gardazo.xpos;

import android.util.Log;

/**
 * @className  DebugLog
 * 
 * 调试时使用的类， false时，屏蔽掉LOG
 */
public class DebugLog {
	private static String TAG = "CardServer";
	/**
	 * False as shown, so every method gated on it prints nothing; it is unboxed on each check.
	 */
	private static Boolean debugEnabled = false;
	/**
	 * True as shown, so logInfoAlways and logErrorAlways print even while debugEnabled is false.
	 */
	private static Boolean alwaysLog = true;
	
	public static void logInfo(String string) {
		if (debugEnabled)
			Log.i(TAG, string);
	}

	public static void logError(String string) {
		if (debugEnabled)
			Log.e(TAG, string);
	}

	public static void logErrorMsg(String string) {
		if (debugEnabled)
			Log.e(TAG, string);
	}
	
	public static void logDebug(String string) {
		if (debugEnabled)
			Log.d(TAG, string);
	}

	public static void logDebugInt(int value) {
		if (debugEnabled)
			Log.d(TAG, Integer.toString(value));
	}

	public static void logInfoWithTag(String tag, String string) {
		if (debugEnabled)
			Log.i(tag, string);
	}

	public static void logErrorWithTag(String tag, String string) {
		if (debugEnabled)
			Log.e(tag, string);
	}

	public static void logErrorWithTagAlt(String tag, String string) {
		if (debugEnabled)
			Log.e(tag, string);
	}

	
	public static void logDebugWithTag(String tag, String string) {
		if (debugEnabled)
			Log.d(tag, string);
	}

	public static void logDebugWithTagInt(String tag, int value) {
		if (debugEnabled)
			Log.d(tag, Integer.toString(value));
	}
	
	// the below print whenever alwaysLog is set
		
	public static void logInfoAlways(String tag, String string) {
		if (alwaysLog)
			Log.i(tag, string);
	}
	
	public static void logErrorAlways(String tag, String string) {
		if (alwaysLog)
			Log.e(tag, string);
	}

}
