/*
 * Shows a non-cancellable dialog built from the store_add_popup text. OK schedules a LAUNCH_MTP
 * broadcast to MtpReceiver five seconds later, sets mtp_running_status to 0, notifies the MTP
 * stack with 6 and closes the activity. Cancel clears sdcard_launch and closes. A battery-change
 * receiver, registered for the activity's lifetime, closes the popup once the device reports it is
 * unplugged. That receiver also captures cr, the ContentResolver that both button handlers write
 * settings through.
 */
package com.android.MtpApplication;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.mtp.MTPJNIInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

public class StoreAddPopup extends Activity{
	
	ContentResolver cr;
	private static Handler mHandler = null;
	
	static void setHandler(Handler handler)
	{
		mHandler = handler;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Registered before the dialog is shown; battery-change is a sticky broadcast, so
		 // onReceive runs soon after with the current state and fills cr.
		 registerBroadCastRec();
		 drawPopup();		
		}
	
	 @Override
	protected void onDestroy() {
		 super.onDestroy(); 
		 unregisterReceiver(mStoreAddPopupReceiver);
	 }
	    
	private void registerBroadCastRec() {
		Log.v("StoreAddPopup", "Registering broadcast receiver.");
		IntentFilter lIntentFilter = new IntentFilter();
		lIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mStoreAddPopupReceiver, lIntentFilter);
	}

	private final BroadcastReceiver mStoreAddPopupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.v("StoreAddPopup", "In StoreAddPopup Receiver:" + action);
			
			cr = context.getContentResolver();	

			if (action.equals(Intent.ACTION_BATTERY_CHANGED)){
				int battPlugged = intent.getIntExtra("plugged", 0);
				Log.e("StoreAddPopup", "battPlugged Type : "+ battPlugged);    
				// A value of 0 means no power source, so pulling the cable dismisses the popup
				// without changing any setting.
				if ( battPlugged == 0 ){            
					Log.e("StoreAddPopup", "Plug Type is coming zero so destroying pop up ");
					finish();
				}
			}
		}
	};
	
	
	void drawPopup() {
		
		new AlertDialog.Builder(this).setMessage(
				R.string.store_add_popup).setPositiveButton(
				R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.v("StoreAddPopup","OK Button is clicked...");
						Intent intent = new Intent(StoreAddPopup.this, MtpReceiver.class);
						intent.setAction("com.android.MTP.LAUNCH_MTP");
						intent.putExtra("rePtpEnabled", MtpReceiver.ptpEnabled);
						
						//now set the settings variable sdcard_launchto 1
						Log.e("StoreAddPopup", "Setting the sdcard_launch to 1 ");
						// sdcard_launch is set to 1 before scheduling and reset to 0 only when the
						// JNI instance is obtained; if getInstance returns null, the flag stays 1
						// and the activity stays open.
						Settings.System.putInt(cr, "sdcard_launch", 1);
						
						// FLAG_UPDATE_CURRENT reuses the pending intent with request code 192837,
						// so pressing OK again replaces the earlier alarm instead of adding a
						// second one.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(StoreAddPopup.this, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
						Log.e("StoreAddPopup", "sending broadcast after delay of 5 sec");
					    // RTC_WAKEUP uses wall-clock time and wakes the device, so the broadcast
					    // fires 5000 ms from now even if the device is asleep.
					    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pendingIntent);
						MtpApplication.mtpJniInterface = MTPJNIInterface.getInstance();
						if (MtpApplication.mtpJniInterface != null) {
							Settings.System.putInt(StoreAddPopup.this.getContentResolver(),
									"mtp_running_status", 0);
							MtpApplication.mtpJniInterface.notifyMTPStack(6);
							Settings.System.putInt(cr, "sdcard_launch", 0);
							finish();
						}
					}
				}).setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.v("StoreAddPopup","Cancel Button is clicked...");
						Settings.System.putInt(cr, "sdcard_launch", 0);
						finish();
					}
				}).setCancelable(false).show();		
	}

}
