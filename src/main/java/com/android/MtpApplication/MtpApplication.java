/*
 * Runs the activity shown during an MTP USB session. onCreate blocks most of the status bar, fixes
 * orientation by screen size, loads the layout and starts a five-frame animation loop on
 * mAnimationHandler. It then hands mHandler to MtpReceiver, holds a partial wake lock and
 * registers mEndMtpReceiver. The activity finishes when power is unplugged or MtpReceiver sends
 * message 11; END_MTP and device-policy broadcasts reset the MTP system settings. onDestroy
 * restores the status bar, releases the lock and stops the loop through DESTROY_MTP.
 */
package com.android.MtpApplication;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.mtp.MTPJNIInterface;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

public class MtpApplication extends Activity {
	static boolean mtprunningStatus = false;
	ContentResolver cr = null;
	public static MTPJNIInterface mtpJniInterface = null;
	/**
	 * Index of the next animation frame. It is static, so its value outlives a single instance.
	 * startSearchView increments it, and mstartAnimator wraps it to 0 once it reaches 5, the
	 * length of mtp_image_initializing_or_connected.
	 */
	private static int ANIMATION_STATUS = 0;
	static boolean isSynchronizing = false;
	private ImageView animImg;
	Context mContext = this;
	/**
	 * Set in onDestroy so the next startSearchView call stops re-posting mstartAnimator, which
	 * ends the loop.
	 */
	private boolean DESTROY_MTP = false;
	private boolean isTablet = false;
	boolean isBtPopUpDisplayed = false;
	boolean ignoreUserActivity =false;
	private TextView textView;
	private Button 	mCallButton;
	private IBinder mPokeLockToken = new Binder();
	PowerManager.WakeLock wl = null;
	AlertDialog mAlertDialog = null;
	final Handler mAnimationHandler =new Handler();
	/**
	 * Example: with ANIMATION_STATUS at 4, frame 4 is drawn and the counter becomes 5. The next
	 * run sees 5, resets it to 0 and draws frame 0, so the index stays within 0..4.
	 */
	Runnable mstartAnimator = new Runnable() {
		public void run() {
			if(ANIMATION_STATUS < 5)
				startSearchView(ANIMATION_STATUS);
			else
			{
				ANIMATION_STATUS = 0;
				startSearchView(ANIMATION_STATUS);
			}
		}
	};
	int mtp_image_initializing_or_connected[]   = {
			R.drawable.connected01,
			R.drawable.connected02,
			R.drawable.connected03,
			R.drawable.connected04,
			R.drawable.connected05,
	};

	private View.OnClickListener buttonHandler = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// checkService returns null when no phone service is registered, and the click
				// then does nothing.
				final ITelephony phone = ITelephony.Stub.asInterface(ServiceManager.checkService("phone"));
				// Only the call button reacts, and only while a call is ringing or active.
				// showInCallScreen(false) brings up the in-call screen without the dialpad.
				if(v.equals(mCallButton) && phone != null && (phone.getCallState() == TelephonyManager.CALL_STATE_RINGING || phone.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK))
					((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).showInCallScreen(false);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Message 11 re-enables the status bar and finishes the activity; any other what value is only
	 * logged.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e("MTPAPP","In handleMessage, noti = " + msg.what);
			if(11 == msg.what)
			{
				Log.e("MTPAPP","onDestroy of MtpApplication. Status bar enabled");
				((StatusBarManager)mContext.getSystemService(Context.STATUS_BAR_SERVICE)).disable(StatusBarManager.DISABLE_NONE);
				Log.e("MTPAPP","Going to finish the MTP application");
				finish();
			}
		};
	};

	void disableStatusBar() {
		Log.e("MTPAPP","disableStatusBar(). Status bar disabled");

		// Flag mask passed unchanged to StatusBarManager.disable. It stays in force until
		// DISABLE_NONE is sent from onDestroy or from mHandler.
		final int DISABLE_EXCEPT_NOTIFCATION_CLOCK = 86573056;

		getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_DISABLE_BACK);

		StatusBarManager sbm = (StatusBarManager) (getSystemService(Context.STATUS_BAR_SERVICE));
		if (sbm != null)
			sbm.disable(DISABLE_EXCEPT_NOTIFCATION_CLOCK);
	}

	private final BroadcastReceiver mEndMtpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.e("MTPAPP", "In MTPAPP onReceive:" + action);
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// EXTRA_PLUGGED is 0 when running on battery, so unplugging the cable finishes the
				// activity. The sticky battery broadcast delivered at registration also reaches
				// this check.
				int battPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				Log.e("MTP","battPlugged Type : " +  battPlugged);
				if (battPlugged == 0) {
					Log.e("MTPRx","Plug Type is coming zeor so finishing service: ");
					finish();
				}
			}
			else if ( action.equals("com.android.END_MTP") || action.equals("android.app.action.DEVICE_POLICY_MANAGER_STATE_CHANGED")) {
				Log.e("MTP","END key pressed");
				// Both actions reset the same MTP entries in system settings; only END_MTP also
				// sets end_key_press.
				Settings.System.putInt(cr, "mtp_usb_connection_status", 0); 
				Settings.System.putInt(cr, "media_player_mode", 0); 
				Settings.System.putInt(cr, "mtp_usb_conditions_met", 1); 
				Settings.System.putInt(cr, "mtp_running_status", 0); 

				if (action.equals("com.android.END_MTP")) {
					boolean retval = Settings.System.putInt(cr, "end_key_press", 1); 
					Log.e("MTPAPP","End Key pressed= "+ retval);
				}
				context.sendBroadcast(new Intent("android.intent.action.MTP_FILE_SCAN"));
				Log.e("MTPAPP","Sending Broadcast");
				if ( action.equals("com.android.END_MTP") )
				{
					// statusUpdate is a static of MtpReceiver and may be null, in which case no
					// notification is sent.
					if( MtpReceiver.statusUpdate != null )
						MtpReceiver.statusUpdate.notifyMTPStack(4);
					else if (MtpReceiver.statusUpdate != null)
						MtpReceiver.statusUpdate.notifyMTPStack(7);
				}
			}
		}
	};


	private void getDeviceType() {
		// Masking screenLayout keeps only the size class. An xlarge size on API 11 or later counts
		// as a tablet.
		int screenSize = getResources().getConfiguration().screenLayout &
		Configuration.SCREENLAYOUT_SIZE_MASK;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
				(screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			Log.e("MTPAPP", "***Tablet***");
			isTablet = true;
		} else {
			Log.e("MTPAPP", "***Phone***");
			isTablet = false;
		}
	}

	private void setOrientation() {
		// Tablets are locked to landscape and phones to portrait, so rotating the device does not
		// restart the activity mid-session.
		if (isTablet) {
			Log.e("MTPAPP","Setting landscape for Tablet");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.e("MTPAPP", "Setting portrait for Phone");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private void setPhoneCallButton() {
		try {
			final ITelephony phone = ITelephony.Stub.asInterface(ServiceManager.checkService("phone"));
			// With no phone service the button keeps the visibility the layout gives it.
			if(phone != null) {
				if((phone.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)|| (phone.getCallState() == TelephonyManager.CALL_STATE_RINGING)){
					mCallButton.setVisibility(View.VISIBLE);
					mCallButton.setOnClickListener(buttonHandler);
				} else {
					mCallButton.setVisibility(View.INVISIBLE);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	private void setAnimationImage(int imageNumber) {
		// isFinishing keeps a queued animation step from touching views after finish has been
		// called.
		if (animImg != null && !isFinishing())
			animImg.setBackgroundResource(mtp_image_initializing_or_connected[imageNumber]);
	}

	private void setMtpAnimationStatus() {
		if (textView != null && !isFinishing())
			textView.setText(getResources().getString(R.string.animation_synchronizing));
	}

	private void startSearchView(int imageNumber) {
		// Each of these conditions ends the loop, because the next step is posted only in the else
		// branch.
		if (null == animImg || true == DESTROY_MTP || cr == null) {
			Log.e("MTPAPP", "animImg object is null");
		} else {
			setAnimationImage(imageNumber);
			setMtpAnimationStatus();
			setPhoneCallButton();
			ANIMATION_STATUS = ANIMATION_STATUS + 1;
			// Each step re-posts mstartAnimator after 500 ms. One frame is shown per half second,
			// and the call button's visibility is re-checked at the same rate.
			mAnimationHandler.postDelayed(mstartAnimator, 500);
		}
	}
	
	private void registerBroadCastRec() {
		Log.e("MTPAPP","< MTP > Registering BroadCast receiver :::::");
		IntentFilter lIntentFilter = new IntentFilter();
		lIntentFilter.addAction("com.android.MTP.NOTIFICATION_TYPE");
		lIntentFilter.addAction("com.android.END_MTP");
		lIntentFilter.addAction("android.app.action.DEVICE_POLICY_MANAGER_STATE_CHANGED");
		lIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mEndMtpReceiver, lIntentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A step already posted still runs once, sees this flag and posts nothing further.
		DESTROY_MTP = true;
		((StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE)).disable(StatusBarManager.DISABLE_NONE);
		// wl is assigned in onCreate, so this depends on onCreate having completed.
		wl.release();
        Log.e("MTPAPP", "In destroy, wake lock releaseed, unregistering broadcast receiver");
		unregisterReceiver(mEndMtpReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("MTPAPP", "In onCreate of MTPAPP");
		disableStatusBar();
		getDeviceType();
		setOrientation();
		// Closes open system panels and dialogs so they do not cover this activity.
		Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		sendBroadcast(intent);
		sendBroadcast(new Intent("intent.stop.app-in-app"));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.main);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		animImg =  findViewById(R.id.handle1);
		textView = findViewById(R.id.mtp_animation_status);         
		mCallButton = findViewById(R.id.callButton);
		cr = getContentResolver();
		// The first frame starts only after animImg, textView, mCallButton and cr are assigned,
		// since startSearchView stops when animImg or cr is null.
		startSearchView(0);
		// Receive messages from MtpReceiver
		MtpReceiver.setHandler(mHandler);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may turn off; onDestroy
		// releases it.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wl.acquire();
		Log.e("MTPAPP", "acquired wake lock.");
		// Registered last, so if the sticky battery broadcast finishes the activity at once,
		// everything onDestroy releases already exists.
		registerBroadCastRec();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key, so the back key cannot close the activity; it is only
		// logged.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("MTPAPP", "keyCode = " + keyCode);
		}
		return true;
	}
}
