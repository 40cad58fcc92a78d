/*
 * Wraps android.util.Log, putting MAINTAG in front of each tag and dropping all output while
 * log_enable is false; mem also logs the allocated native heap in whole megabytes.
 */
package com.my.leo.bleshield;

import android.os.Debug;
import android.util.Log;

public class MyLog {
	
	static final String MAINTAG = "Last wall ";
	
	/**
	 * Public and read on every call, so changing it takes effect at the next log call.
	 */
	public static boolean log_enable = true;

	public MyLog() {
	}
	
	public static void i(String tag, String msg) {
		if(log_enable) Log.i(MAINTAG + tag, msg);
	}
	
	public static void e(String tag, String msg) {
		if(log_enable) Log.e(MAINTAG + tag, msg);
	}
	
	public static void d(String tag, String msg) {
		if(log_enable) Log.d(MAINTAG + tag, msg);
	}
	
	public static void v(String tag, String msg) {
		if(log_enable) Log.v(MAINTAG + tag, msg);
	}
	
	public static void mem(String tag, String msg) {
		if(log_enable) {
			// Dividing by 1<<20 (1,048,576) truncates to whole MB, so 5,500,000 bytes shows 5.
			int mb = (int) (Debug.getNativeHeapAllocatedSize() / (1<<20) );
			Log.i(MAINTAG + tag, msg + " usedMemory: "+mb+"MB");
		}
	}
}
