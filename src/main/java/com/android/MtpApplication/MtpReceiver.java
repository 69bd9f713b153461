/*
 * Runs the MTP/PTP connection lifecycle as a broadcast receiver: it reacts to USB state, unlock,
 * storage mount and unmount, power loss, boot and its own delayed relaunch broadcast, and decides
 * whether to start MtpService and tell the native MTP stack to come up. Two handlers carry the
 * work after onReceive returns. mStartMtpHandler runs the launch sequence, polling the media
 * scanner every 5 s and arming a 60 s host-session timeout. mNotiHandler takes callbacks from the
 * native stack and MtpService and tracks sync activity with a 4 s CPU booster and a 2 s
 * quiet-period check. State is shared through static fields and Settings.System keys such as
 * mtp_running_status, mtp_usb_conditions_met, mtp_sync_alive, first_boot and boot_time_connected,
 * so the boot-completed branch must run before USB events are acted on.
 */
package com.android.MtpApplication;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.enterprise.EnterpriseDeviceManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.mtp.MTPJNIInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/*
 * @class : MtpReceiver
 * @brief : It is a broadcast receiver class. It received the broadcasts related to MTP
 */
public class MtpReceiver extends BroadcastReceiver {
    /**
     * Overwritten at the start of every onReceive; both handlers read it later, after the
     * broadcast has returned, so it always holds the most recent broadcast's context.
     */
    static Context mContext;
    /**
     * Re-fetched from MTPJNIInterface.getInstance() right before each use, so a null result only
     * skips that single notification.
     */
    static MTPJNIInterface statusUpdate = null;
    /**
     * Assigned in launchMtpApp and given the application context before any launch is posted.
     */
    static MtpPlaylistObserver playlistUpdate = null;
    /**
     * Set through setHandler; usbRemoved sends it message 11 when MTP was running at unplug time.
     */
    static Handler notifyAppHandler = null;
    private static boolean firstMediaMount = false;
    /**
     * Last value read from the sys.boot_completed property; only "1" lets USB and unlock events
     * past the boot gate in onReceive.
     */
    static String boot_completed = null;
    static String dev_boot_completed = null;
    /**
     * Set true by every sync-activity message (4, 5, 10) and cleared by checkSyncFinished; if it
     * is still false when the delayed message 12 arrives, no activity happened in the 2 s window
     * and the sync is finished.
     */
    static boolean isSynchronizing = false;
    /**
     * Set when message 14 reaches mNotiHandler and cleared on power disconnect; the 60 s timeout
     * in mStartMtpHandler shows its popup only while this is false.
     */
    static boolean isConnected = false;
    /**
     * True after the stack was sent 12 for a secure keyguard; a later USER_PRESENT sends 13 and
     * clears it, so the unlock notification goes out only once per lock.
     */
    static boolean lockStatusSet = false;
    /**
     * These four mirror the extras of the latest USB_STATE broadcast; ptpEnabled is also restored
     * from the relaunch alarm's extra.
     */
    static boolean connected = false;
    static boolean configured = false;
    static boolean mtpEnabled = false;
    static boolean ptpEnabled = false;
    /**
     * Remember which mode was already handled, so a repeated USB_STATE with the same function
     * returns early; cleared on USB removal and when a user restriction blocks file transfer, so
     * the next enable is handled again.
     */
    static boolean gMtpEnabled = false;
    static boolean gPtpEnabled = false;
    /**
     * Kept in step with getExternalStorageStatus and cleared on unmount; MEDIA_MOUNTED uses it to
     * skip the storage popup when the card was already known.
     */
    private static boolean sdCardExists = false;

    private final String MTPINITSTATUS_PATH = "/sys/class/sec/switch/MtpInitStatusSel";

    /* @fn : getMtpContext
     * @brief : returns the context. It can be used by any java class to get the context.
     * @return Context
     */
    static Context getMtpContext()
    {
        // Returns null until the first broadcast has been received.
        return mContext;
    }

    /* @fn : isCallScreen
     * @brief : returns true if topmost frame is CallScreen
     * @return boolean
     */
    boolean isCallScreen(Context context) {
            // Only the single top task is requested, so this is true only when the in-call
            // activity is in front; the sync handler uses it to avoid covering an active call
            // screen.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List taskList = am.getRunningTasks(1);
        for (Iterator iter = taskList.iterator(); iter.hasNext();) {
                final ActivityManager.RunningTaskInfo runningTaskInfo =
                        (ActivityManager.RunningTaskInfo)iter.next();
                if (runningTaskInfo.topActivity.getClassName().equals("com.android.phone.InCallScreen")) {
                return true;
            }
        }
        return false;
    }

    /*
     * @fn : getExternalStorageStatus
     * @Brief : This function return status of SCDCARD weather it is mounted/Unmounted in caller specific
     */
    public boolean getExternalStorageStatus(Context context) {
        // Takes the path of the first removable volume only; with no removable volume the state
        // stays null and the result is false.
        String externalStorage = null;
        StorageManager mstorage = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] sVol = mstorage.getVolumeList();
        for(int i = 0; i < sVol.length; i++) {
            if(sVol[i].isRemovable()) {
                externalStorage = sVol[i].getPath();
                Log.e("MTPRx", "Sd-Card path" + externalStorage);
                break;
            }
        }
        String state = null;
        boolean bExternalStorage = false;
        if(externalStorage != null)
                state = mstorage.getVolumeState(externalStorage);
        // Only the exact MEDIA_MOUNTED state counts as available; for example, a removable volume
        // reported as "unmounted" or "checking" returns false. This method sets sdCardExists only
        // to true and leaves clearing it to the callers.
        if(state != null) {
            Log.e("MTPRx", "Status for mount/Unmount :" + state );
            if(!state.equals(Environment.MEDIA_MOUNTED)) {
                Log.e("MTPRx", "SDcard is not available");
            } else {
                Log.e("MTPRx", "SDcard is  available");
                sdCardExists = true;
                bExternalStorage = true;
            }
        }
        return bExternalStorage;
    }
   
    //kieswifi
    private boolean is_kieswifi_value(){
        // Returns true only when the first byte of the file is the character '1'; if the file is
        // missing or cannot be read, the byte keeps its default value and the comparison fails, so
        // the result is false.
        String buf=null;
        byte value[] = new byte[1];
        try{
        FileInputStream finp = new FileInputStream("/data/data/com.sec.android.app.kieswifi/kieswifi.dat");

        finp.read(value, 0, 1);
        finp.close();
        }catch(FileNotFoundException f)
        {
           Log.e("MTPRx", "file kieswifi.dat is not found");
        }catch (IOException ioe) {
           ioe.printStackTrace();
        }

        buf = new String(value);
        return(buf.equals("1"));
    }

    /**
     * Bound to the looper of the thread that builds this receiver. It is passed to the native
     * stack and to MtpService, so their notifications arrive here; it also receives its own
     * delayed messages 12 (sync finished check) and 15 (booster renewal).
     */
    Handler mNotiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.w("MTPRx", "notification from stack " + msg.what);

            /**
            * @brief : checks whether the running sync has finished
            *
            */
            if(3 == msg.what) {
                // Message 3 starts the quiet-period check only while a sync is marked alive;
                // otherwise it is ignored.
                if (1 == Settings.System.getInt(mContext.getContentResolver(),
                                "mtp_sync_alive", 0))
                {
                    checkSyncFinished();
                }
            }
            /**
            * @brief: marks the sync as alive, boosts the CPU and brings up the MTP
            * screen unless a call screen is shown.
            *
            */
            else if((5 == msg.what)||(4 == msg.what) ||(10 == msg.what)) {
                // Any of these messages counts as sync activity, so a pending finish check sees
                // the flag set.
                isSynchronizing = true;
                if (1 == Settings.System.getInt(mContext.getContentResolver(),
                                "mtp_sync_alive", 0))
                {
                    // While a sync is already alive, activity only cancels the pending finish
                    // check; the next message 3 arms a new one.
                    mNotiHandler.removeMessages(12);
                }
                else
                {
                    // On the first activity, the booster and the alive flag are set before the
                    // call check, so they stay in effect even when the early return below skips
                    // the screen launch.
                    Log.w("MTPRx", "Inside Syncronising" + msg.what);
                    sendBooster();
                    Settings.System.putInt(mContext.getContentResolver(),
                                    "mtp_sync_alive", 1);
                    // check here for call status
                    try {
                        // checkService returns null when the phone service is not registered; in
                        // that case the call check is skipped and the MTP screen is launched.
                        ITelephony phone= ITelephony.Stub.asInterface(ServiceManager.checkService("phone"));
                        if (phone != null) {
                             if(phone.getCallState() == TelephonyManager.CALL_STATE_RINGING ||
                                                  phone.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                                  // During a ringing or off-hook call with the in-call screen on
                                  // top, the MTP activity is not started, so the call UI stays in
                                  // front.
                                  if(isCallScreen(mContext)) {
                                       return;
                                  }
                            }
                        }
                    }catch (Exception e) {
                        Log.e("MTPRx", "Exception call handling");
                        e.printStackTrace();
                    }
                    // FLAG_ACTIVITY_NEW_TASK is required because the stored context is not an
                    // activity; the screen is also kept out of the recents list.
                    Intent mtpAppIntent = new Intent();
                    mtpAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                          Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    mtpAppIntent.setClassName("com.android.MtpApplication",
                                                  "com.android.MtpApplication.MtpApplication");
                    mContext.startActivity(mtpAppIntent);
                }
            }
            /**
            * @brief : delayed check posted by checkSyncFinished.
            *
            */
            else if(12 == msg.what) {
                // Arrives 2 s after checkSyncFinished. If no activity message set isSynchronizing
                // in the meantime, the sync is closed and a file scan is requested; otherwise the
                // check is re-armed. For example, a 3 at t=0 with no 4, 5 or 10 afterwards leads
                // to finishSync at t=2 s.
                if (false == isSynchronizing) {
                    Settings.System.putInt(mContext.getContentResolver(),
                                    "mtp_sync_alive", 0);
                    finishSync();
                }
                else {
                    checkSyncFinished();
                }
            }
            /**
            * @brief : cancels the pending sync finished check
            *
            */
            else if(11 == msg.what) {
                  // Cancels any pending finish check without clearing the alive flag.
                  mNotiHandler.removeMessages(12);
            }
            else if(15 == msg.what) {
                // Renews the booster every 4 s for as long as mtp_sync_alive is 1; once the flag
                // is cleared, no new 15 is posted and the chain stops.
                Log.e("MTPRx", "Condition matched");
                if (1 == Settings.System.getInt(mContext.getContentResolver(),
                                "mtp_sync_alive", 0)) {
                    Log.e("MTPRx", "Booster matched. Calling for boosting again." );
                    sendBooster();
                }
            }
            else if(19 == msg.what) {
                // Performs the same cleanup as the power-disconnect branch of onReceive, but does
                // not change isConnected.
                ContentResolver aContentResolver = mContext.getContentResolver();
                Settings.System.putInt(aContentResolver, "mtp_sync_alive", 0);
                Log.w("MTPRx", "USB removed");
                gMtpEnabled = false;
                gPtpEnabled = false;
                usbRemoved(aContentResolver);
            }
            else if(18 == msg.what) { 
                // The settings popup is opened only when the last USB_STATE reported the MTP
                // function; a PTP-only connection gets no popup.
                if (true == mtpEnabled) {
                   Intent popup_intent = new Intent();
                   popup_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   popup_intent.setClassName("com.android.settings",
                                                "com.android.settings.SettingsReceiverActivity");
                   try {
                       mContext.startActivity(popup_intent);
                       Log.e("MTPRx", "started activity for popup");
                   } catch (ActivityNotFoundException e) {
                       Log.e("MTPRx", "unable to start activity " + popup_intent);
                   }
                }
            }
            else if(14 == msg.what) {
                // Marks that the host opened a session, so the 60 s timeout handled in
                // mStartMtpHandler does not show its popup.
                isConnected = true;
                Log.e("MTPRx", "Open session has come  remove the  Message" + isConnected);
                mNotiHandler.removeMessages(14);
            }
        }
    };

    /**
    * @ingroup MTP_APPLICATION
    * @fn checkSyncFinished()
    * @brief It checks the sync operation status. If it is done or not.
    * @return void. After determining the status it will take appropriate action.
    */
    void checkSyncFinished() {
        // Clearing the pending 12 first keeps only one check queued, so repeated calls push the
        // deadline back; for example, calls at t=0 and t=1.5 s give a single check at t=3.5 s.
        // isSynchronizing is cleared here so that only activity arriving after this call keeps the
        // sync open.
        Log.e("MTPRx", "in checkSyncFinished posting message with delay of 2sec");
        Message msg = mNotiHandler.obtainMessage();
        msg.what = 12;
        mNotiHandler.removeMessages(12);
        isSynchronizing = false;
        mNotiHandler.sendMessageDelayed(msg, 2000L);
    }

    /**
    * @ingroup MTP_APPLICATION
    * @fn sendBooster()
    * @brief The function will intimate the Booster to increment the CPU frequency
    * @return void.
    */
    void sendBooster() {
        /*
        * Send the broadcast every 4 sec to make the CPU remain at maximum
        * clock frequency.
        */
        Log.e("MTPRx", "Inside sendBooster");
        // Message 15 is reposted every 4000 ms to match the DURATION extra "4000", so each CPU
        // request is renewed as the previous one runs out. Removing any queued 15 first keeps only
        // one renewal pending.
        Log.e("MTPRx", "Sending the 5sec delayed  message BOOSTER to run again.");
        Message msg = mNotiHandler.obtainMessage();
        msg.what = 15;
        mNotiHandler.removeMessages(15);
        mNotiHandler.sendMessageDelayed(msg, 4000L);
        // The intent is created once and reused; putExtra replaces the same three keys on each
        // call, and the extras are strings, not numbers.
        if(null==dvfsLockIntent) {
            dvfsLockIntent = new Intent();
        }
        Log.e("MTPRx", "Sending the broadcast com.sec.android.intent.action.DVFS_BOOSTER" );
        dvfsLockIntent.setAction("com.sec.android.intent.action.DVFS_BOOSTER");
        dvfsLockIntent.putExtra("PACKAGE", "com.android.MtpApplication");
        dvfsLockIntent.putExtra("CPU", "MAX");
        dvfsLockIntent.putExtra("DURATION", "4000");
        mContext.sendBroadcast(dvfsLockIntent);
    }

    /**
    * @ingroup MTP_APPLICATION
    * @fn finishSync()
    * @brief : marks the sync as finished and triggers a media file scan.
    * @return void
    */
    void finishSync() {
        // Clears the alive flag, which also ends the booster chain, and then broadcasts
        // MTP_FILE_SCAN.
        Settings.System.putInt(mContext.getContentResolver(),
                               "mtp_sync_alive", 0);
        Log.e("MTPRx", "MS triggered");
        mContext.sendBroadcast(new Intent("android.intent.action.MTP_FILE_SCAN"));
    }

    static void setHandler(Handler handler) {
        // Stores the handler that usbRemoved notifies with message 11.
        notifyAppHandler = handler;
    }

    /**
     * Drives the launch sequence through messages posted by sendMsg; it is also handed to
     * BluetoothPopup and StoreAddPopup so those activities can post into it.
     */
    Handler mStartMtpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Goes through sendNoti with 2, so it is subject to the same
                    // mtp_usb_conditions_met gate as a normal launch.
                    Log.e("MTPRx", "MTP can be launched");
                    if (mContext == null) {
                        Log.e("MTPRx", "context is null");
                        break;
                    }
                    sendNoti(mContext, mContext.getContentResolver(),
                                    2);
                    break;
                case 2:
                    Log.w("MTPRx", "calling native method");
                    // The handler and application context are registered before notifyMTPStack(2),
                    // so callbacks triggered by that call reach mNotiHandler. The 60 s timeout
                    // (message 14) is armed before the stack is notified.
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (null != statusUpdate) {
                        statusUpdate.setHandler(mNotiHandler);
                        statusUpdate.setContext(mContext.getApplicationContext());
                        /* Driver time out check */                      
                        Log.e("MTPRx", "Checking the driver time out");
                        sendMsg(14);
                        statusUpdate.notifyMTPStack(2);
                        Log.e("MTPRx", "called native method");
                        if (null == statusUpdate) {
                                statusUpdate = MTPJNIInterface.getInstance();
                        }
                        statusUpdate.setMediaScannerStatus(0);
                    }
                    break;
                case 3:
                    // Restarts the launch path, including the playlist observer setup, through
                    // launchMtpApp.
                    Log.w("MTPRx", "restarting MTP");
                    if (mContext == null) {
                        Log.e("MTPRx", "mContext is null");
                    }
                    launchMtpApp(mContext, mContext.getContentResolver());
                    break;
                case 4:
                    /* check whether the media scan is completed */
                    Log.e("MTPRx", "check MS status after 5 sec");
                    // Polls the media_scanning_finished setting: 0 posts 2 at once, and any other
                    // value reposts 4 with a 5 s delay, repeating until the setting reads 0.
                    int scan_status = Settings.System.getInt(mContext.getContentResolver(), "media_scanning_finished", 0);
                    Log.e("MTPRx", "media scaner status = " + scan_status);
                    if (scan_status == 0) {
                             Log.e("MTPRx", "MTP can be launched");
                             Toast.makeText(mContext, R.string.media_scanner_finished, Toast.LENGTH_LONG).show();
                             sendMsg(2);
                    } else {
                             Log.e("MTPRx", "media scanner running");
                             Toast.makeText(mContext, R.string.media_scanner_running, Toast.LENGTH_SHORT).show();
                             sendMsg(4);
                    }
                    break;
                case 5:
                    // Stops polling when mtp_running_status is 0, which usbRemoved sets on unplug;
                    // otherwise it checks the scanner every 5 s and posts 2 once the scan is idle.
                    int status1 = Settings.System.getInt(mContext.getContentResolver(), "mtp_running_status", 0);

                    if (status1 == 0) {
                        mStartMtpHandler.removeMessages(5);
                        break;
                    }
                    boolean ret = getMediaScannerStatus();
                    if (!ret) {
                                Log.e("MTPRx", "MTP can be launched");
                                Toast.makeText(mContext, R.string.media_scanner_finished, Toast.LENGTH_LONG).show();
                                sendMsg(2);
                    } else {
                                Log.e("MTPRx", "media scanner running");
                                Toast.makeText(mContext, R.string.media_scanner_running, Toast.LENGTH_SHORT).show();
                                sendMsg(5);
                    }
                    break;
                case 6:
                        // Same polling as case 5, but it only shows the toast and never posts 2.
                        status1 = Settings.System.getInt(mContext.getContentResolver(), "mtp_running_status", 0);
                        if (status1 == 0)
                        break;
                    boolean ret1 = getMediaScannerStatus();
                    if (!ret1) {

                        Log.e("MTPRx", "MTP can be launched");
                        Toast.makeText(mContext, R.string.media_scanner_finished, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Log.e("MTPRx", "media scanner running");
                        Toast.makeText(mContext, R.string.media_scanner_running, Toast.LENGTH_SHORT).show();
                        sendMsg(6);
                    }
                    break;
                case 8:
                    Log.w("MTPRx", "calling native method");
                    // Cases 8 through 11 share one pattern: register mNotiHandler and the
                    // application context, then pass the case's own code to notifyMTPStack.
                    // onReceive selects them through sendNoti: 8 or 9 for relaunch in MTP or PTP
                    // mode, and 10 or 11 for a fresh MTP or PTP connection.
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (null != statusUpdate) {
                        statusUpdate.setHandler(mNotiHandler);
                        statusUpdate.setContext(mContext.getApplicationContext());                       
                        /* notify stack */
                        statusUpdate.notifyMTPStack(8);
                    }
                    break;
                case 9:
                    Log.w("MTPRx", "calling native method");
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (null != statusUpdate) {
                        statusUpdate.setHandler(mNotiHandler);
                        statusUpdate.setContext(mContext.getApplicationContext());
                        /* notify stack */
                        statusUpdate.notifyMTPStack(9);
                    }
                    break;
                case 10:
                    Log.w("MTPRx", "calling native method");
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (null != statusUpdate) {
                        statusUpdate.setHandler(mNotiHandler);
                        statusUpdate.setContext(mContext.getApplicationContext());
                        /* notify stack */
                        statusUpdate.notifyMTPStack(10);
                    }
                    break;
                case 11:
                    Log.w("MTPRx", "calling native method");
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (null != statusUpdate) {
                        statusUpdate.setHandler(mNotiHandler);
                        statusUpdate.setContext(mContext.getApplicationContext());
                        /* notify stack */
                        statusUpdate.notifyMTPStack(11);
                    }
                    break;

                case 14:
                    // Runs 60 s after case 2; the settings receiver popup opens only if no host
                    // session has marked isConnected, and a missing activity is only logged.
                    Log.d("MTPRx", "DRIVER_TIME_OUT 60s lapsed");
                    if( true != isConnected) {
                        Log.d("MTPRx", "still no open session command from host, so toast");
                        Intent popup_intent = new Intent();
                        popup_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        popup_intent.setClassName("com.android.settings",
                                                "com.android.settings.SettingsReceiverActivity");
                        try {
                            mContext.startActivity(popup_intent);
                            Log.e("MTPRx", "started activity for popup");
                        } catch (ActivityNotFoundException e) {
                            Log.e("MTPRx", "unable to start activity " + popup_intent);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Delays depend on the code: 4, 5 and 6 wait 5000 ms, which sets the scanner polling interval,
     * 14 waits 60000 ms, and every other code is sent at once. For example, sendMsg(5) while the
     * scanner is busy brings case 5 back 5 s later.
     */
    private void sendMsg(int msg) {
        Message message = mStartMtpHandler.obtainMessage();
        message.what = msg;
        if(4 == msg) {
            mStartMtpHandler.sendMessageDelayed(message, 5000L);
        } else if(5 == msg) {
            mStartMtpHandler.sendMessageDelayed(message, 5000L);
        } else if(6 == msg) {
            mStartMtpHandler.sendMessageDelayed(message, 5000L);
        } else if(14 == msg) {
            //Send after 60 seconds
            mStartMtpHandler.sendMessageDelayed(message, 60000L);
        } else {
            mStartMtpHandler.sendMessage(message);
        }
    }

    /**
     * Acts only while mtp_usb_conditions_met is 0; the kieswifi and Bluetooth branches of
     * onReceive set it to 1 to block this. It starts MtpService and gives it mNotiHandler. If the
     * scanner is idle it posts value; otherwise it posts 5, which later posts 2 in place of value.
     * It then marks mtp_running_status 1, which enables the relaunch branch and the usbRemoved
     * cleanup, and leaves the gate at 0 so a second call in the same broadcast also passes.
     */
    private void sendNoti(Context context, ContentResolver resolver, int value) {
        if (0 == Settings.System.getInt(resolver, "mtp_usb_conditions_met", 0)) {
            iService = new Intent(mContext,MtpService.class);
            mContext.startService(iService);
            MtpService.setHandler(mNotiHandler);
            if(!getMediaScannerStatus()) {
                sendMsg(value);
            } else {
              sendMsg(5);
            }
            Settings.System.putInt(resolver, "mtp_running_status", 1);
            Settings.System.putInt(resolver, "mtp_usb_conditions_met", 0);
        }
    }

    /**
     * Returns true when any tethered interface name matches any USB tetherable pattern; empty
     * arrays give false. For example, tethered ["rndis0"] with patterns ["rndis\\d"] gives true.
     */
    private boolean isTetheringEnabled(Context context) {
        boolean isEnabled = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String[] tethered = connectivityManager.getTetheredIfaces();
        String[] mUsbRegexs = connectivityManager.getTetherableUsbRegexs();
        for (String s : tethered) for (String regex : mUsbRegexs) if (s.matches(regex)) isEnabled = true;
        return (isEnabled);
    }

    /**
     * Sets up the playlist observer with the application context before posting launch code 2
     * through sendNoti.
     */
    private void launchMtpApp(Context context, ContentResolver resolver) {
        playlistUpdate = MtpPlaylistObserver.getInstance();
        playlistUpdate.setContext(mContext.getApplicationContext());
        sendNoti(context, resolver, 2);
    }
    /**
     * Returns true when the media scanner URI returns a row, meaning a volume is being scanned; a
     * null cursor counts as idle, so the launch goes ahead.
     */
    public boolean getMediaScannerStatus() {
        Cursor cursor = mContext.getContentResolver().query(MediaStore.getMediaScannerUri(),
                new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
        if (null == cursor) {
            return false;
        }
        boolean running = cursor.moveToFirst();
        cursor.close();
        return running;
   }

    /**
     * The 60 s timeout is cancelled first, so the popup cannot appear after an unplug even when
     * MTP never reached the running state.
     */
    private void usbRemoved(ContentResolver resolver) {
        mStartMtpHandler.removeMessages(14);
        int status = Settings.System.getInt(resolver, "mtp_running_status", 0);
        Log.w("MTPRx", "MTP_RUNNING_STATUS = " + status);
        // Cleanup runs only if MTP was marked running. Resetting mtp_running_status to 0 also ends
        // the case 5 and case 6 polling loops on their next tick, and clearing mtp_sync_alive ends
        // the booster chain.
        if (1 == status) {
            Log.e("MTPRx", "In usbRemoved Status bar enabled");  
            mContext.sendBroadcast(new Intent("android.intent.action.MTP_FILE_SCAN"));
            Log.e("MTPRx", "Sending Broadcast");
            if (null != notifyAppHandler) {
                notifyAppHandler.sendEmptyMessage(11);
            }
            Settings.System.putInt(resolver, "mtp_usb_conditions_met", 0);
            Settings.System.putInt(resolver, "mtp_running_status", 0);
            Settings.System.putInt(resolver, "mtp_usb_connection_status" , 0);
            Settings.System.putInt(resolver, "mtp_drive_display", 1);
            Settings.System.putInt(resolver, "mtp_sync_alive", 0);
            Settings.System.putInt(resolver, "sdcard_launch", 0);
            mContext.stopService(new Intent(mContext,MtpService.class));
        }
    }
    /**
     * Created lazily by sendBooster and reused for every booster broadcast.
     */
    Intent dvfsLockIntent=null;

    private ComponentName admin = new ComponentName("com.android.MtpApplication","MtpReceiver");
    /**
     * Holds the MtpService intent last started by sendNoti.
     */
    Intent iService=null;
    /**
     * Fetched again from the "enterprise_policy" service before each policy check; a null service
     * means no restriction is applied.
     */
    private EnterpriseDeviceManager mEDM = null;

    /*
     * @fn : reLaunchMTP
     * @brief : relaunches MTP through a LAUNCH_MTP broadcast sent after 3 sec
     * @return void
     */
    public void reLaunchMTP(Context context) {
        // Schedules LAUNCH_MTP back to this receiver 3 s from now, waking the device if needed,
        // and carries ptpEnabled so that branch can restore the mode.
        Log.e("MTPRx", "Inside reLaunchMTP . Sending the broadcast com.android.MTP.LAUNCH_MTP");
        Intent intent = new Intent(context, MtpReceiver.class);
        intent.setAction("com.android.MTP.LAUNCH_MTP");
        Log.e("MTPRx", "ptpEnabled is " + ptpEnabled);
        intent.putExtra("rePtpEnabled",ptpEnabled);
        // The fixed request code with FLAG_UPDATE_CURRENT makes repeated calls reuse one
        // PendingIntent and update its extra; setting an alarm for an equal PendingIntent replaces
        // the earlier alarm, so only the latest relaunch fires.
        PendingIntent sender = PendingIntent.getBroadcast(context,
                                                          192837,
                                                          intent,
                                                          PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Log.e("MTPRx", "sending broadcast after delay of 3 sec");
        am.set(AlarmManager.RTC_WAKEUP,
               System.currentTimeMillis() + 3000L,
               sender);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context is stored before any branch runs, because the handlers and helper methods
        // read the static field instead of the parameter.
        mContext = context;
        String action = intent.getAction();
        Log.e("MTPRx", "In MtpReceiver" + action);

        final ContentResolver cr = context.getContentResolver();

        // This group covers connection and unlock events that may lead to a launch; every other
        // action is handled by the branches further down.
        if (action.equals(UsbManager.ACTION_USB_STATE)
            || action.equals(Intent.ACTION_USER_PRESENT)
            || action.equals("com.android.KIESWIFI_DISCONNECT")
            || action.equals("com.intent.action.KIES_AUTHKEY_OK")) {

            // Any property value other than "1" ends handling; a null value only logs and
            // continues.
            boot_completed = SystemProperties.get("sys.boot_completed");
            Log.e("MTPRx", "check value of boot_completed is" + boot_completed);
            if (boot_completed != null) {
                if (!boot_completed.equals("1")) {
                    Log.e("MTPRx", "check booting is not completed_sys.boot_completed, so just return");
                    return;
                } else {
                    Log.e("MTPRx", "check booting is completed_sys.boot_completed");
                }
            } else {
                Log.e("MTPRx", "check boot_completed is coming null_dev.sfbootcomplete");
            }

            // Refreshes the SD card flag on each event in this group, before any launch decision.
            sdCardExists = getExternalStorageStatus(mContext);

            Log.e("MTPRx", "The value of first_boot is  " + Settings.System.getInt(cr,
                "first_boot", 0));
            // first_boot stays 0 until the boot-completed branch has notified the stack with 16;
            // until then events in this group are only logged.
            if (Settings.System.getInt(cr, "first_boot", 0) == 0) {
                Log.e("MTPRx", "first_boot = 0, so just return!!!");
            }else {
                Log.e("MTPRx", "[ 662] The value of first_boot is  "+
                    Settings.System.getInt(cr, "first_boot", 0)+ "NORMAL SEQUENCE ");

                /*unlocking/locking state capture*/
                if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    // Unlock sends 13 only when MTP is running and the stack was earlier told
                    // about a secure lock, then shows the drive again. This branch always returns
                    // and never launches MTP; the tethering check only logs.
                    if (1 == Settings.System.getInt(cr, "mtp_running_status",
                        0)) {
                            statusUpdate = MTPJNIInterface.getInstance();
                        if ((null != statusUpdate) && (true == lockStatusSet)) {
                            statusUpdate.notifyMTPStack(13);
                            Log.e("MTPRx", "MTP is already running. Setting the status to unlock");
                            lockStatusSet = false;
                            Settings.System.putInt(cr, "mtp_drive_display", 1);
                        }
                    }
                    if (isTetheringEnabled(mContext)) {
                        Log.e("MTPRx", "Tethering is enabled. dont launch MTP");
                    }
                    return;
                } else if (action.equals(UsbManager.ACTION_USB_STATE)) {
                    // The running status is read before any of the handling below can change it.
                    Bundle extras = intent.getExtras();
                    connected = extras.getBoolean(UsbManager.USB_CONNECTED);
                    configured = extras.getBoolean(UsbManager.USB_CONFIGURED);
                    mtpEnabled = extras.getBoolean(UsbManager.USB_FUNCTION_MTP);
                    ptpEnabled = extras.getBoolean(UsbManager.USB_FUNCTION_PTP);
                    int status = Settings.System.getInt(cr, "mtp_running_status", 0);

                    Log.w("MTPRx", "value of connected is" + connected);
                    Log.w("MTPRx", "value of configured is" + configured);
                    Log.w("MTPRx", "value of mtpEnabled is" + mtpEnabled);
                    Log.w("MTPRx", "value of ptpEnabled is" + ptpEnabled);
                    Log.e("MTPRx", "Received USB_STATE with sdCardLaunch = " + Settings.System.getInt(cr,"sdcard_launch", 0));
                    // Only a configured connection with MTP or PTP continues. For example,
                    // connected=true, configured=false with MTP on falls to the final else and
                    // returns, so the launch waits for a configured event.
                    if(configured && (mtpEnabled || ptpEnabled)) {
                        /* skip when MTP was already launched by an SD card event */
                        if(1==Settings.System.getInt(cr,"sdcard_launch", 0))
                        {
                            // The sdcard_launch flag is used once: it is cleared here, so the next
                            // USB_STATE is handled normally.
                            Log.e("MTPRx", "SD card launch, so just return!");
                            Settings.System.putInt(cr, "sdcard_launch", 0);
                            return;
                        }

                        /* ignore a repeated MTP/PTP enable */
                        if ((true==gMtpEnabled) && (true == mtpEnabled)) {
                            // A repeated event for the same mode returns. For example, two MTP
                            // events in a row: the first sets gMtpEnabled, and the second stops
                            // here. Switching from MTP to PTP passes, because gPtpEnabled is still
                            // false.
                            Log.e("MTPRx", "mtpEnabled is coming again so return");
                            return;
                        }
                        if ((true==gPtpEnabled) && (true == ptpEnabled)) {
                            Log.e("MTPRx", "ptpEnabled is coming again so return");
                            return;
                        }
                        // These flags are recorded before the lock and launch checks, so a later
                        // repeat is dropped even if this event ends up not launching.
                        gMtpEnabled = mtpEnabled;
                        gPtpEnabled = ptpEnabled;

                        // Only a secure keyguard hides the drive: the stack gets 12,
                        // mtp_drive_display becomes 0 and lockStatusSet is raised so USER_PRESENT
                        // can undo it. A non-secure lock changes nothing.
                        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
                        boolean state = km.inKeyguardRestrictedInputMode();
                        if(true == state ){
                            Log.w("MTPRx", "Phone is locked" + state);
                            boolean isPhoneSecureLocked = km.isKeyguardSecure();
                            if(true == isPhoneSecureLocked ) {
                                Log.w("MTPRx", "Secure lock : " + isPhoneSecureLocked);
                                statusUpdate = MTPJNIInterface.getInstance();
                                if (null != statusUpdate) {
                                    statusUpdate.notifyMTPStack(12);
                                    lockStatusSet = true;
                                    Settings.System.putInt(cr, "mtp_drive_display", 0);
                                    Log.e("MTPRx", "Setting the status to phone Lock");
                                }
                            }
                        }

                        /* notify stack about a normal boot on the first connection after boot */
                        if (1 == Settings.System.getInt(cr, "boot_time_connected", 0)) {
                            // The boot branch sets boot_time_connected to 1, so only the first
                            // qualifying connection after boot sends 17; clearing the flag first
                            // keeps it to once per boot.
                            Settings.System.putInt(cr, "boot_time_connected", 0);
                            Log.e("MTPRx", "Sending NORMAL_BOOT to stack");
                            statusUpdate = MTPJNIInterface.getInstance();
                            if (null != statusUpdate) {
                                statusUpdate.notifyMTPStack(17);
                            }
                        }

                    } else if(connected && !mtpEnabled && !ptpEnabled) {
                        // A USB connection with neither function tears MTP down if it was running,
                        // and returns in both cases.
                        if(1 == status)
                        {
                            usbRemoved(cr);
                            Log.e("MTPRx", "tethering is started so turning off MTP ");
                        }
                        Log.e("MTPRx", "tethering is started and mtp is not running so returning");
                        return;
                    }else {
                         // Disconnected or unconfigured states end handling without changing any
                         // setting.
                         Log.e("MTPRx", "configured is " + configured);
                         return;
                    }
                } else if (action.equals("com.intent.action.KIES_AUTHKEY_OK")) {
                    // Sends the same unlock notification as USER_PRESENT but without checking the
                    // running status or lockStatusSet. It returns only when the stack instance
                    // exists; otherwise it continues to the launch checks below.
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (null != statusUpdate) {
                        statusUpdate.notifyMTPStack(13);
                        Log.e("MTPRx", "MTP is already running. Setting the status to unlock_if");
                        lockStatusSet = false;
                        Settings.System.putInt(cr, "mtp_drive_display",1);
                        return;
                    }
                } else if (action.equals("com.android.KIESWIFI_DISCONNECT")) {
                        // Only logs here, then continues to the same launch checks as a configured
                        // USB event.
                        Log.e("MTPRx", "Inside com.android.KIESWIFI_DISCONNECT");
                }

                // When the kieswifi file holds '1', the gate is set to 1 so any later sendNoti
                // does nothing, and MTP is not launched.
                if(is_kieswifi_value()) {
                       Settings.System.putInt(cr, "mtp_usb_conditions_met", 1);
                       Log.e("MTPRX", "kieswifi.dat having 1 so dont launch MTP App");
                }
                /* admin policy check for desktop sync */
                else if(null != admin && ((UserManager) mContext.getSystemService(Context.USER_SERVICE))
                        .hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER)) {
                    // The g flags are cleared so the next enable event is not dropped as a repeat
                    // once the restriction is lifted.
                    Log.w("MTPRx","desktop sync is not allowed");
                    Toast.makeText(mContext, R.string.security_policy_restriction, Toast.LENGTH_LONG).show();
                    gMtpEnabled = false;
                    gPtpEnabled = false;
                } else {
                    // The gate is reset before the branches below, so sendNoti can pass in the
                    // relaunch and fresh-launch paths.
                    Settings.System.putInt(cr, "mtp_usb_conditions_met", 0);
                    mEDM = (EnterpriseDeviceManager)mContext.getSystemService("enterprise_policy");
                    // When the restriction policy reports the USB media player as unavailable,
                    // nothing is launched and the event is only logged.
                    if (( null != mEDM ) && ! mEDM.getRestrictionPolicy().isUsbMediaPlayerAvailable(false))  {
                        Log.e("MTPRx","MTP is blocked by admin");
                    }                                
                    else if (1 == Settings.System.getInt(cr, "mtp_running_status", 0)) {
                        // MTP is already running: a relaunch alarm is set for 3 s later and the
                        // stack is told 9 for PTP or 8 for MTP; with neither mode set, nothing is
                        // sent.
                        Log.e("MTPRx", "MTP_RUNNING_STATUS = 1 and ptpEnabled = " + ptpEnabled + "  mtpEnabled =  " + mtpEnabled);
                        if(ptpEnabled) {
                            Log.e("MTPRx", "Calling relaunchMTP in ptp mode");
                            reLaunchMTP(mContext);
                            sendNoti(mContext, cr, 9);
                        }
                        else if(mtpEnabled) {
                            Log.e("MTPRx", "Calling relaunchMTP in mtp mode");
                            reLaunchMTP(mContext);
                            sendNoti(mContext, cr, 8);
                        }
                    } else if (null != BluetoothAdapter.getDefaultAdapter()
                               && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        // The gate is set to 1 before opening the popup, so sendNoti stays blocked
                        // until it is reset; the popup receives mStartMtpHandler so it can post
                        // into the launch sequence.
                        Log.e("MTPRx", "Bluetooth is on, so asking to turn it off first");
                        Settings.System.putInt(cr, "mtp_usb_conditions_met", 1);
                        Intent bt_intent = new Intent();
                        bt_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        bt_intent.setClassName("com.android.MtpApplication",
                                               "com.android.MtpApplication.BluetoothPopup");
                        BluetoothPopup.mHandler = mStartMtpHandler;
                        mContext.startActivity(bt_intent);
                    }else {
                        // Fresh launch: the icon code (11 for PTP, 10 for MTP) is posted through
                        // sendNoti, then launchMtpApp posts 2 through sendNoti again; the first
                        // call leaves the gate at 0, so both are posted.
                        if(ptpEnabled) {
                            Log.e("MTPRx", "sending PTP_ICON_ENABLED to stack ");
                            sendNoti(mContext, cr, 11);
                        }
                        else if(mtpEnabled) {
                            Log.e("MTPRx", "sending MTP_ICON_ENABLED to stack");
                            sendNoti(mContext, cr, 10);
                        }
                        Log.e("MTPRx", "else part ... so first time!!!");
                        launchMtpApp(mContext, cr);
                    }
                }
            }
        } 
        else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // A mount while the card is already known does nothing. Otherwise, the storage popup
            // opens only when MTP is running and the card now reads as mounted; that check also
            // sets sdCardExists, so later mount events are skipped.
            Log.w("MTPRx", "media mounted ACTION_MEDIA_MOUNTED");
            if (sdCardExists) {
                Log.v("MTPRx", "SD card already available. just return");
            } 
            /*
            *  If mtp application is displayed and the sd-card not available
            *  and ACTION_MEDIA_MOUNTED intent is received, we need change 
            *  the MTP screen to SD card popup.
            */
            else if ((1 == Settings.System.getInt(cr, "mtp_running_status",
                                                0)) && (false != getExternalStorageStatus(mContext))) {
                Log.w("MTPRx", "Top screen is MTP and sdCardExists not available. value = " + sdCardExists );
                Intent sdcard_intent = new Intent();
                sdcard_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sdcard_intent.setClassName("com.android.MtpApplication",
                                               "com.android.MtpApplication.StoreAddPopup");
                /* update */
                StoreAddPopup.setHandler(mStartMtpHandler);
                mContext.startActivity(sdcard_intent);
            }
        } else if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
            || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            Log.w("MTPRx", "MMC is disconnected");
            // Clears both the card flag and sdcard_launch, so the next USB_STATE is not mistaken
            // for an SD-card-triggered launch.
            sdCardExists = false;
            Settings.System.putInt(cr, "sdcard_launch", 0);

            if (1 == Settings.System.getInt(cr, "mtp_running_status", 0)) {
                Log.w("MTPRx", "Top screen is MTP");
                
                statusUpdate = MTPJNIInterface.getInstance();
                if (null != statusUpdate) {
                    Log.w("MTPRx", "sending MMC disconnected noti to stack");
                    // The stack is told 5 only while MTP is marked running.
                    statusUpdate.notifyMTPStack(5);
                }
            }
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)
            || action.equals("edm.intent.action.disable.mtp")
            || action.equals("android.action.Usblockenabled")) {
            // All three actions run the full disconnect cleanup and reset the repeat-detection
            // flags.
            Settings.System.putInt(cr, "mtp_sync_alive", 0);
            isConnected = false;
            Log.w("MTPRx", "USB removed");
            gMtpEnabled = false;
            gPtpEnabled = false;
            usbRemoved(cr);
            statusUpdate = MTPJNIInterface.getInstance();
            // Only the two policy actions also set end_key_press and send 4 to the stack, and they
            // do so even if MTP was not running.
            if ((null != statusUpdate)
                && (action.equals("edm.intent.action.disable.mtp")
                || action.equals("android.action.Usblockenabled"))) {
                Settings.System.putInt(cr, "end_key_press", 1);
                statusUpdate.notifyMTPStack(4);
            }

        } else if ((action.equals(Intent.ACTION_BOOT_COMPLETED)) ) {
            Log.w("MTPRx", "Inside BOOT COMPLETED  first_boot value is  = "
                +Settings.System.getInt(cr, "first_boot", 0));
            // first_boot becomes 1 only after the stack is notified with 16; if the interface is
            // unavailable it stays 0, and USB events keep being ignored.
            if (Settings.System.getInt(cr, "first_boot", 0) == 0) {
                Log.w("MTPRx", "Notifying stack about first boot value and first_boot = 1");
                statusUpdate = MTPJNIInterface.getInstance();
                if (null != statusUpdate) {
                    statusUpdate.notifyMTPStack(16);
                    Settings.System.putInt(cr, "first_boot", 1);
                }
            }else{
                    Log.w("MTPRx", "Else condition for first_boot = 0");
                }
            // Resets every MTP setting left over from before the reboot; boot_time_connected is
            // armed so the first configured connection sends 17.
            Settings.System.putInt(cr, "mtp_usb_connection_status", 0);
            Settings.System.putInt(cr, "media_player_mode", 0);
            Settings.System.putInt(cr, "mtp_usb_conditions_met", 0);
            Settings.System.putInt(cr, "mtp_running_status", 0);
            Settings.System.putInt(cr, "media_mount_count", 0);
            Settings.System.putInt(cr, "mtp_sync_alive", 0);
            Settings.System.putInt(cr, "sdcard_launch", 0);
            Settings.System.putInt(cr, "boot_time_connected", 1);
            sdCardExists = getExternalStorageStatus(mContext);
        }
         else if (action.equals("com.android.MTP.LAUNCH_MTP")) {
            Log.e("MTPRx", "Inside com.android.MTP.LAUNCH_MTP");
            // restore the usb device type kept for relaunching mtp
            ptpEnabled = intent.getExtras().getBoolean("rePtpEnabled");
            Log.e("MTPRx", "ptpEnabled is" + ptpEnabled);

            // The icon code is posted before the policy check below, so it goes out even when the
            // launch itself is blocked.
            if(ptpEnabled)
            {
                Log.e("MTPRx", "sending PTP_ICON_ENABLED to stack during relaunch");
                sendNoti(mContext, cr, 11);
            }else
            {
                Log.e("MTPRx", "sending MTP_ICON_ENABLED to stack during relaunch");
                sendNoti(mContext, cr, 10);
            }
            sdCardExists = getExternalStorageStatus(mContext);

            // Uses the same restriction policy check as the USB path; when allowed, launchMtpApp
            // posts 2 through sendNoti after the icon code.
            mEDM = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
            if (( null != mEDM ) && ! mEDM.getRestrictionPolicy().isUsbMediaPlayerAvailable(false))  {
                Log.e("MTPRx","MTP is blocked by admin");
            } else {
                Log.w("MTPRx", "Launch MTP app");
                launchMtpApp(mContext, cr);
            }
         }
    }
}
