/*
 * Declares the Java side of a native "gbox3" library as static native methods with no Java logic
 * of their own. The static block loads the library when the class is initialized, so each method
 * runs native code and none works if loading fails. Callers pass in setup data (asset manager,
 * paths, size, device info), drive frames through step, and forward lifecycle events, touch or key
 * input, and results from SMS, network state, camera images and HTTP requests.
 */
package com.android.gbox3;

import android.content.res.AssetManager;

public class GBox3Lib {
	public static native void InitGL();
	//SetGL Size
	public static native void SetGLSize(int w,int h);	
	//Create gbox3lib
	public static native void create(AssetManager mgr,String codepath,String appdir,final int width,final int height,int aplevel);
	//Call Step
	public static native int step(int msel);
	//app pause
	public static native int AppPause();	
	//app resume
	public static native void AppResume();
	public static native int PauseRun();
	//init param for device
	/**
	 * 
	 * @param model Device model
	 * @param brand Device brand
	 * @param Version Android Device Version
	 * @param language Device language, "ft" for Taiwan
	 */
	public static native void setDeviceInfo(String model,String brand,String Version,String language );
	
	public static native void defineEve(String evename);
	
	public static native void handleKeyDown(int action,int keycode);
	
	public static native void handleActionDown(int id,float x,float y);
	
	public static native void handleActionUp(int id,float x,float y);
	
	/**
	 * Unlike down and up, which report one pointer, move and cancel take arrays of ids and
	 * coordinates, so several pointers go in one call.
	 */
	public static native void handleActionMove(int[] ids,float[] x,float[] y);
	
	public static native void handleActionCancel(int[] ids,float[] x,float[] y);
	
	public static native void PutDesktopParam(String what,int x,String text);
	
	public static native void PutDeviceParam(String what,int x,String text);
	
	public static native void PutDeviceParamFloatSz(int what,int x,float[] data);	
	
	public static native int putSMSMessage(int data,String from,String msg);
	
	public static native void putNetStatus(int index,String activeType,String mobileType);	
	
	public static native void putTakeImgData(int width, int height,byte[] data);
	
	public static native void putHttpRequestRet(int reqid, String aret,String amsg);
	
	public static native void putSinaLogRet(int request,String ret,String msg,long msgid);
	public static native void CallBack(String CallBack,String param);
	public static native void SetSignalString(String name,String param);
	static{
		// System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found, which
		// makes initialization of this class fail.
		System.loadLibrary("gbox3");
	}

	
}
