/*
 * Runs the MTP background service. Each start request is posted to a private handler thread, which
 * fetches the MTP JNI singleton, resolves a context and moves the service to the foreground. Every
 * start also registers a battery-change receiver. When that receiver sees a plug type of 0, it
 * sends message 19 to the handler installed through setHandler. On destroy the receiver is
 * removed, the JNI stack is notified with 3 if the singleton was obtained, and the handler
 * thread's looper is stopped.
 */
package com.android.MtpApplication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.mtp.MTPJNIInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

public class MtpService extends Service {

	/**
	 * Static so another class can install it through setHandler before any broadcast arrives;
	 * while it is still null, unplug events are dropped.
	 */
	static Handler mtpServiceHandler = null;

	private ServiceHandler mServiceHandler = null;
	private MTPJNIInterface jniObj = null;
	private Looper mServiceLooper = null;
	private Context mContext = null;

	NotificationManager mNotiManager = null;

	static void setHandler(Handler mtpServiceHandler) {
		MtpService.mtpServiceHandler = mtpServiceHandler;

	}

	@Override
	public void onCreate() {
		Log.e("MtpService", "onCreate.");

		/* Background thread that processes the start requests */
		HandlerThread lMTPEventThread = new HandlerThread("MtpService",
				Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper, which blocks until the thread's looper
		// exists.
		lMTPEventThread.start();
		mServiceLooper = lMTPEventThread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.e("MtpService", "onStartCommand.");

		// Passes startId and the intent to the background thread so that the JNI and foreground
		// work does not run on the main thread.
		Message lMessage = mServiceHandler.obtainMessage();
		lMessage.arg1 = startId;
		lMessage.obj = intent;
		mServiceHandler.sendMessage(lMessage);

		registerBroadCastRec();

		// START_STICKY asks the system to recreate the service after it is killed; the recreated
		// start may carry a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.e("MtpService", "onDestroy.");

		unregisterReceiver(mtpServiceReceiver);
		if (jniObj != null) {
			jniObj.notifyMTPStack(3);
		}

		// Quitting the looper ends the HandlerThread, and any messages still queued are discarded.
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v("MtpService", "onBind.");
		return null;
	}

	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper lLooper) {
			super(lLooper);

		}

		@Override
		public void handleMessage(Message msgtype) {

			Log.e("MtpService", "handleMessage. msg= " + msgtype.toString());

			jniObj = MTPJNIInterface.getInstance();

			mContext = MtpReceiver.getMtpContext();

			if (mContext == null) {
				Log.e("MtpService", "mContext is NULL so getting the getApplicationContext");
				mContext = getApplicationContext();
			}

			if (mContext != null) {
				mNotiManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification();
				// Makes this a foreground service, so the system is less likely to kill it while
				// MTP is active.
				startForeground(11112, notification);
			} else {
				Log.e("MtpService", "mContext is NULL");
			}
		}
	}

	private final BroadcastReceiver mtpServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.e("MtpService", "In MTPAPP onReceive:" + action);

			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int battPlugged = intent.getIntExtra("plugged", 0);
				Log.e("MtpService", "battPlugged Type : " + battPlugged);

				// The plugged extra is 0 when the device runs on battery, meaning the cable has
				// been removed.
				if (battPlugged == 0) {
					Log.e("MtpService",
							"Plug Type is coming zero so finishing service: ");
					if(mtpServiceHandler != null) {
						Message message = mtpServiceHandler.obtainMessage();
						message.what = 19;
						mtpServiceHandler.sendMessage(message);				
					}
				}
			}
		}
	};

	private void registerBroadCastRec() {

		Log.e("MtpService", "< MTP > Registering BroadCast receiver :::::");

		IntentFilter lIntentFilter = new IntentFilter();
		lIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mtpServiceReceiver, lIntentFilter);

	}//registerBroadCastRec

}
