/*
 * Runs an Android service whose subclass supplies start() and stop(), and lets callers start, stop
 * or restart it through static helpers while waiting for lifecycle callbacks. Static state
 * (mInstance, the pending start listeners and a single finished listener) links those helpers to
 * the running instance. onCreate runs start(), marks the instance running, then fires and clears
 * the queued start listeners. onDestroy runs stop(), releases the Wi-Fi and multicast locks,
 * clears running state and fires the finished listener once. Subclasses can also take and release
 * Wi-Fi, multicast, CPU and screen locks, each kept in its own field.
 */
package com.zalmetix.library.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.zalmetix.decatur.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NativeWrappingService extends Service {
	/**
	 * Listeners queued while the service is not yet running; handleOnCreate fires them once and
	 * then empties the list. Its monitor is also the lock that startService and handleOnCreate
	 * share.
	 */
	private static List<ServiceStartedLifecycleListener> mStartListeners = Collections.synchronizedList(new ArrayList<ServiceStartedLifecycleListener>());
	/**
	 * Only one finished listener is held; each new setter call replaces the previous one.
	 */
	private static ServiceFinishedLifecycleListener mServiceFinishedLifecycleListener;
	private boolean mRunning = false;
	protected Handler mHandler;
	/**
	 * Set in handleOnCreate and never cleared here, so isServiceStarted must also check mRunning.
	 */
	protected static NativeWrappingService mInstance;
	private WifiManager.WifiLock mWifiLock;
	private PowerManager.WakeLock mCpuLock;
	private PowerManager.WakeLock mScreenLock;
	private PowerManager.WakeLock mBrighScreentLock;
	private WifiManager.MulticastLock mMulticastLock;
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public interface ServiceStartedLifecycleListener {
		void onCreated();
	}

	public interface ServiceFinishedLifecycleListener {
		void onDestroyed();
	}

	public static void addOnServiceStartedListener(ServiceStartedLifecycleListener listener) {
		mStartListeners.add(listener);
	}

	public static void setOnServiceFinishedListener(ServiceFinishedLifecycleListener listener) {
		mServiceFinishedLifecycleListener = listener;
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY tells the system not to recreate the service if it kills it.
		return START_NOT_STICKY;
	}

	public abstract void start();

	public abstract void stop();

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		Log.i(NativeWrappingService.class.getSimpleName(), "onCreate()");
		super.onCreate();
		handleOnCreate();

	}

	/**
	 * start() runs before mRunning becomes true, so a listener never sees the service as started
	 * until the subclass has finished starting. The flag is set and the listeners are fired under
	 * the list's lock, so a concurrent startService either queues its listener before the loop or
	 * finds mRunning true and calls the listener itself.
	 */
	protected void handleOnCreate() {
		mHandler = new Handler();
		mInstance = this;
		start();
		synchronized (mStartListeners) {
			mRunning = true;
			for (ServiceStartedLifecycleListener listener : mStartListeners) {
				listener.onCreated();
			}
			mStartListeners.clear();
		}
	}

	/**
	 * @see android.content.Context#stopService(android.content.Intent)
	 */
	@Override
	public boolean stopService(Intent intent) {
		Log.i(NativeWrappingService.class.getSimpleName(), "stopService()");
		return super.stopService(intent);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.i(NativeWrappingService.class.getSimpleName(), "onDestroy()");
		super.onDestroy();
		stop();
		// Lock release failures are logged and swallowed so the state reset and finished callback
		// below still run.
		try{
			releaseWifiLock();
			releaseMulticastLock();
		}catch(Exception e){
			Log.e(e);
		}
		
		mRunning = false;
		// The list is cleared before the finished callback, so a listener queued by that callback
		// (as in startOrRestartService) survives to the next onCreate.
		mStartListeners.clear();
		if (mServiceFinishedLifecycleListener != null) {
			mServiceFinishedLifecycleListener.onDestroyed();
			// The callback is consumed, so a later destroy does not fire it again.
			mServiceFinishedLifecycleListener = null;
		}
		
	}

	/**
	 * For a restart, the finished listener starts the service again once onDestroy has run, so the
	 * new instance is created only after the old one is gone.
	 */
	public static void startOrRestartService(final Context context, final ServiceStartedLifecycleListener listener, final Class serviceClass) {
		
		if (NativeWrappingService.isServiceStarted() && NativeWrappingService.mInstance != null) {
			Log.i(NativeWrappingService.class.getSimpleName(), "Restarting...");
			NativeWrappingService.setOnServiceFinishedListener(new ServiceFinishedLifecycleListener() {
				@Override
				public void onDestroyed() {
					Log.i(NativeWrappingService.class.getSimpleName(), "Service stopped - starting again...");

					NativeWrappingService.startService(context, listener,serviceClass);
				}
			});
			context.stopService(new Intent(context, serviceClass));
		} else {
			NativeWrappingService.startService(context, listener,serviceClass);
		}
	}
	
	public static void startService(final Context context, final ServiceStartedLifecycleListener listener, Class serviceClass){
		startService(context, listener, null, serviceClass);
	}

	/**
	 * If the service is already running, the listener is called at once on the caller's thread and
	 * finishedListener is not stored. Otherwise the listener is queued and finishedListener
	 * replaces any stored one.
	 */
	public static void startService(final Context context, final ServiceStartedLifecycleListener listener, final ServiceFinishedLifecycleListener finishedListener , Class serviceClass) {
		synchronized (mStartListeners) {
			if (NativeWrappingService.isServiceStarted()) {
				Log.i(NativeWrappingService.class.getSimpleName(), "Service Started - continuing...");
				listener.onCreated();
			} else {
				Log.i(NativeWrappingService.class.getSimpleName(), "Starting Service...");
				mStartListeners.add(listener);
				mServiceFinishedLifecycleListener = finishedListener;
				context.startService(new Intent(context, serviceClass));
			}
		}
	}

	/**
	 * When the service is not running, the listener is called immediately instead of waiting for
	 * onDestroy.
	 */
	public static void stopService(ServiceFinishedLifecycleListener listener) {
		Log.i(NativeWrappingService.class.getSimpleName(), "Stopping Service...");
		if (NativeWrappingService.isServiceStarted() && NativeWrappingService.mInstance != null) {
			mServiceFinishedLifecycleListener = listener;
			mInstance.stopSelf();
		} else {
			listener.onDestroyed();
		}
	}

	public static boolean isServiceStarted() {
		return mInstance != null && mInstance.mRunning;
	}

	public static boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // MEDIA_MOUNTED means the storage is mounted with read and write access.
	    return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public static void startFirstActivity(Context context) {
	    Intent launchIntent = context.getPackageManager()
	        .getLaunchIntentForPackage(context.getPackageName());
	    context.startActivity(launchIntent);
	}
	
	/**
	 * Each acquire creates a new lock and overwrites the field, and each release nulls it, so
	 * calling release twice is harmless.
	 */
	public void aquireWifiLock(){
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifi != null){
			    mWifiLock = wifi.createWifiLock("TutorWifiLock");
			    mWifiLock.acquire();
		}
	}
	
	public void releaseWifiLock(){
		if (mWifiLock != null){
			mWifiLock.release();
			mWifiLock = null;
		}
		
	}
	
	public void aquireMulticastLock(){
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifi != null){
			mMulticastLock = wifi.createMulticastLock(getClass().getName());
			mMulticastLock.acquire();
		}
	}
	
	public void releaseMulticastLock(){
		if (mMulticastLock != null){
			mMulticastLock.release();
			mMulticastLock = null;
		}
	}
	
	public void aquireCpuLock(){
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null){
			mCpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
			mCpuLock.acquire();
		}
	}
	
	public void releaseCpuLock(){
		if (mCpuLock != null){
			mCpuLock.release();
			mCpuLock = null;
		}
	}
	
	public void aquireScreenLock(){
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null){
			mScreenLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyScreenWakelockTag");
			mScreenLock.acquire();
		}
	}
	
	public void releaseScreenLock(){
		if (mScreenLock != null){
			mScreenLock.release();
			mScreenLock = null;
		}
	}
	
	public void aquireBrightScreenLock(){
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null){
			mBrighScreentLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyBrightScreenWakelockTag");
			mBrighScreentLock.acquire();
		}
	}
	
	public void releaseBrightScreenLock(){
		if (mBrighScreentLock != null){
			mBrighScreentLock.release();
			mBrighScreentLock = null;
		}
	}
	public boolean isBrighScreentLockOn(){
		// Returns false both when no lock was created and after releaseBrightScreenLock has
		// cleared it.
		return mBrighScreentLock != null ? mBrighScreentLock.isHeld() : false;
		
	}
	
}
