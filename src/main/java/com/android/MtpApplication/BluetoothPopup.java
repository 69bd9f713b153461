/*
 * Shows an alert asking whether to turn Bluetooth off and records the answer. On Yes it disables
 * the default adapter, sends message 1 to the static mHandler and writes 0 to the
 * mtp_usb_conditions_met system setting. On No it writes only that setting. Each button and any
 * dismissal finishes the activity, and a battery-change receiver that lives from onCreate to
 * onDestroy only logs the charging status.
 */
package com.android.MtpApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

public class BluetoothPopup extends Activity {
	/**
	 * Static, so it is shared across instances. The Yes handler calls obtainMessage on it without
	 * a check, so it must be non-null by the time Yes is clicked.
	 */
	static Handler mHandler = null;

	private final BroadcastReceiver mBluetoothPopupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.v("BluetoothPopup","In MMC Removal:"+ action);
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				Log.e("BluetoothPopup", "Battery charging status : " + status);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerBroadCastRec();
		displayBluetoothPopup();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(mBluetoothPopupReceiver);
	}

	private void registerBroadCastRec() {
		Log.v("BluetoothPopup","Registering broadcast receiver.");
		IntentFilter lIntentFilter = new IntentFilter();
		lIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBluetoothPopupReceiver, lIntentFilter);
	}

	private void displayBluetoothPopup() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.bluetooth_running)
		.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.e("BluetoothPopup","user clicked on Yes");
				Log.e("BluetoothPopup","deactivating bluetooth.....");
				BluetoothAdapter mBA = BluetoothAdapter.getDefaultAdapter();
				// getDefaultAdapter returns null on a device without Bluetooth, so disable is
				// skipped there.
				if (mBA != null)
					mBA.disable();
				Message msg = mHandler.obtainMessage();

				msg.what = 1;
				mHandler.sendMessage(msg);

				Settings.System.putInt(getContentResolver(),"mtp_usb_conditions_met", 0);
				finish();
			}
		})
		.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.e("BluetoothPopup","user clicked on No");
				Settings.System.putInt(getContentResolver(),"mtp_usb_conditions_met", 0);
				finish();
			}
		});

		AlertDialog alertDialog = builder.create();
		// Handles the back key or an outside touch, which close the dialog without either button;
		// the activity then finishes instead of staying open with no content of its own.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});

		alertDialog.show();
	}
}
