/*
 * Declares the JNI entry points through which the Java side forwards activity lifecycle, EGL
 * setup, input, sensor, HTTP, store and social results to native code. It also holds the integer
 * type codes that the generic deliver methods carry. Every method is static and native, so calling
 * one fails with UnsatisfiedLinkError unless the native library that implements it has been
 * loaded. The Facebook glue, for example, sends its token through deliverString with
 * ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN and its expiry through deliverLong with
 * ANDROID_DELIVER_FACEBOOK_EXPIRES.
 */
package com.dorralio.herderd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CDAndroidNativeCalls 
{
	//////////////////////////////////////////////////////////////////
	// Native calls
	//////////////////////////////////////////////////////////////////
	public static native void onCreate(Activity activity, Bundle savedInstanceState);
	public static native void onDestroy();
	public static native void onPause();
	public static native void onResume();
	public static native void onStart(Activity activity);
	public static native void onStop();
	
	/**
	 * Reports the bit depth of each channel of the EGL configuration that was obtained, along with
	 * the depth and stencil sizes.
	 */
	public static native void 	initalizeEGLSuccessful(int redBits , int greenBits , int blueBits , int alphaBits , int depthBits , int stencilBits);
	
	public static native void 		onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	
	public static native boolean	onTouchEvent(int action, int pointerID, int pointerIdx, int delta, int deviceId, float xPos, float yPos, long when, boolean history, int nEvents, int source);
	
	public static native boolean	onKeyEvent(int action, int key, int duration, int modifiers, int device, int numEvents, int scanCode, int repeat, String chars, long when);
				public static native void	onSensorChanged(int type, long when, float values0, float values1, float values2);
	

	/**
	 * Generic channels: the type argument is one of the ANDROID_DELIVER codes below and tells the
	 * receiver how to read the value, so one method carries many kinds of result.
	 */
	public static native void 	deliverBoolean(int type, boolean val);
	public static native void 	deliverLong(int type, long val);
	public static native void 	deliverString(int type, String val);
	public static native void 	deliverDouble(int type, double val);
	

	public static native void 	lifeCycleEvent(int activityState, 
											   Object binder, 
											   Object savedInstanceState, 
											   int x, 
											   int y, 
											   int z, 
											   int ww);

	/**
	 * The long handle identifies the HTTP process instance; deliverHTTPResults takes a handle of
	 * the same form when it returns data.
	 */
	public static native void setHTTPProcessInstance(long handle,
													 Object httpProcessInstance);
	
	public static native void 	deliverHTTPResults(long handle, 
												   byte receivedData[], // Raw data bytes
												   int respCode, 	// HTTP response code
												   String mimeType, 	// mimeType by the server
												   String failureReason); // failure reason
																		
	/**
	 * The key comes from native code rather than being held in Java source.
	 */
	public static native String	returnGooglePlayPublicKey();
	
	/**
	 * Takes the same four values the Amazon observer hands its glue: success flag, request ID, SKU
	 * and receipt JSON string, with the SKU and receipt empty on failure.
	 */
	public static native void 		deliverPurchaseResponse(boolean isSuccess , 
															String requestID, 
															String sku,
															String receiptJSON);
	
	/**
	 * The price is given both as a display string in the local currency and as a raw value, with a
	 * separate currency code.
	 */
	public static native void 		deliverPurchaseItemDescription(String sku, // SKU name
																   String title, // Name of the item
																   String desc, // Description
																   String price, // Price as a string in the local currency 
																   String priceRaw, // Raw price
																   String currency);// Currency code
	
	/**
	 * Codes share one number space across all groups, running from 1 to 27 with no repeats, so a
	 * new code must take an unused value or it would collide with an existing meaning on the same
	 * deliver method.
	 */
	public static final int ANDROID_DELIVER_EXIT_GAME                  = 26;
	
	public static final int ANDROID_DELIVER_PLAYHAVEN_STRING			= 27;
	
	// Facebook values 
	public static final int ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN      	= 1;
	public static final int ANDROID_DELIVER_FACEBOOK_EXPIRES           	= 2;
	/**
	 * SUCCESS and CANCELED go through deliverBoolean, the two error messages through
	 * deliverString.
	 */
	public static final int ANDROID_DELIVER_FACEBOOK_SUCCESS 			= 3;
	public static final int ANDROID_DELIVER_FACEBOOK_CANCELED 			= 4;
	public static final int ANDROID_DELIVER_FACEBOOK_DIALOG_ERROR_MSG	= 5;
	public static final int ANDROID_DELIVER_FACEBOOK_ERROR_MSG			= 6;
	public static final int ANDROID_DELIVER_FACEBOOK_JOIN_SUCCESS		= 7;
	public static final int ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED 		= 8;
	
	
	// Amazon purchase values
	public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_RESPONSE   = 9;
	public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_DELIVERED  = 10;
	public static final int ANDROID_DELIVER_PURCHASE_SDK_AVAILABLE        = 11;
	public static final int ANDROID_DELIVER_PURCHASE_CLEAR_ENTITLEMENTS   = 12;
	public static final int ANDROID_DELIVER_PURCHASE_ENTITLED_SKU         = 13;
	public static final int ANDROID_DELIVER_PURCHASE_END_ENTITLEMENTS     = 14;
	
	// GameCircle values
	public static final int ANDROID_DELIVER_GAMECIRCLE_READY                         = 15;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_DESCRIPTION       = 16;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_TITLE             = 17;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_POINTS            = 18;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_PROGRESS          = 19;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_HIDDEN            = 20;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_UNLOCKED          = 21;
	public static final int ANDROID_DELIVER_GAMECIRCLE_FETCH_DONE                    = 22;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ERROR                         = 23;
	public static final int ANDROID_DELIVER_GAMECIRCLE_PLAYER_ALIAS                  = 24; 
	public static final int ANDROID_DELIVER_GAMECIRCLE_UPDATE_DONE                   = 25; 
}
