/*
 * Before each test, sets up a booted host on USB power with MediaProvider registered. It also
 * clears the static fields kept by MtpReceiver, MtpService and MtpPlaylistObserver, so no state
 * carries from one test into the next. Tests then act through send and fromStack, which each drain
 * the main looper before returning. They read results through helpers that pop Robolectric's
 * queues of started and stopped components, or that parse the lines MTPJNIInterface logs. The
 * numbers told returns are whatever the app passed to notifyMTPStack.
 */
package com.android.MtpApplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.mtp.MTPJNIInterface;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host as the tests give it (booted, on USB power, a media provider), and the app's static
 * state cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MtpTestBase {
    Application app;
    ContentResolver cr;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        ShadowSystemProperties.override("sys.boot_completed", "1");
        // Sticky, so a battery receiver registered later is handed this USB-plugged intent at
        // once.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_USB));
        MtpReceiver.mContext = null;
        MtpReceiver.notifyAppHandler = null;
        MtpReceiver.gMtpEnabled = MtpReceiver.gPtpEnabled = false;
        MtpReceiver.lockStatusSet = MtpReceiver.isConnected = MtpReceiver.isSynchronizing = false;
        ReflectionHelpers.setStaticField(MtpReceiver.class, "sdCardExists", false);
        MtpService.mtpServiceHandler = null;
        MtpPlaylistObserver.map.clear();
        MtpPlaylistObserver.mCount = 0;
        MediaProvider.reset();
        // Registered under the authority media, the MediaStore authority, so the app's MediaStore
        // queries reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    static Intent battery(int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    static Intent usbState(boolean connected, boolean mtp, boolean ptp) {
        // Connected and configured always carry the same value.
        return new Intent(UsbManager.ACTION_USB_STATE)
                .putExtra(UsbManager.USB_CONNECTED, connected)
                .putExtra(UsbManager.USB_CONFIGURED, connected)
                .putExtra(UsbManager.USB_FUNCTION_MTP, mtp)
                .putExtra(UsbManager.USB_FUNCTION_PTP, ptp);
    }

    static void idle() {
        // Runs only tasks that are due now; delayed posts need idleFor in the tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        // Draining after the send lets every receiver finish before the caller asserts.
        idle();
    }

    /** Boot completed, then a desktop connected in MTP mode. */
    void launch() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        send(usbState(true, true, false));
    }

    /** Posts a notification of the stack to the handler that the app handed it. */
    static void fromStack(int what) {
        // The handler is read from the field that setHandler fills. It stays null until the app
        // has called setHandler, and sendEmptyMessage would then throw.
        Handler handler = ReflectionHelpers.getField(MTPJNIInterface.getInstance(), "mHandler");
        handler.sendEmptyMessage(what);
        idle();
    }

    /** The calls on the stack whose logged text starts with the prefix, in order. */
    static List<String> stackCalls(String prefix) {
        List<String> calls = new ArrayList<>();
        // ShadowLog keeps every Log call made during the test, with its tag, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MTPJNIInterface")) {
            if (item.msg.startsWith(prefix)) calls.add(item.msg);
        }
        return calls;
    }

    /** What the app told the stack, in order. */
    static List<Integer> told() {
        List<Integer> told = new ArrayList<>();
        for (String call : stackCalls("notifyMTPStack ")) {
            // The text after the prefix is the integer argument, so the log line "notifyMTPStack
            // 16" becomes 16.
            told.add(Integer.valueOf(call.substring("notifyMTPStack ".length())));
        }
        return told;
    }

    static int lastTold() {
        List<Integer> told = told();
        // Throws if nothing has been told yet.
        return told.get(told.size() - 1);
    }

    int setting(String name) {
        // Unset settings read as -1, so they can't be mistaken for a stored 0.
        return Settings.System.getInt(cr, name, -1);
    }

    String startedActivity() {
        // Each call pops one queued start and returns null once the queue is empty; the stopped
        // and started service readers below work the same way.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    long broadcasts(String action) {
        // Counts every broadcast sent through the application with this action, so repeated sends
        // are each counted.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    String stoppedService() {
        Intent next = shadowOf(app).getNextStoppedService();
        return next == null ? null : next.getComponent().getClassName();
    }

    String startedService() {
        Intent next = shadowOf(app).getNextStartedService();
        return next == null ? null : next.getComponent().getClassName();
    }
}
