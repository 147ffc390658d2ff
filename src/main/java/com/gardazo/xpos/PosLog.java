/*
 * Thin wrappers over android.util.Log under one tag; each logs only while the static enabled flag
 * is true, and it starts false, so all output is off by default.
 */
package com.gardazo.xpos;

import android.util.Log;

public class PosLog {
	 private static String TAG = "POS_SDK";
	 protected static Boolean enabled = false;

	protected static void logInfo(String info){
		if(enabled)Log.i(TAG,info);
	}

	protected static void logTagError(String info){
		if(enabled)Log.e(TAG,info);
	}


	public static void logException(Exception e){
		if(enabled)Log.e(TAG,e.toString());
	}

	public static void logDebug(String info){
		if(enabled)Log.d(TAG,info);
	}

	protected static void logInt(int info){
		if(enabled)Log.d(TAG,Integer.toString(info));
	}

	public static void logFailure(String info) {
		if(enabled)Log.e(TAG,info);
	}
}
