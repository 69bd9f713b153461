/*
 * Drives the app's receiver with broadcasts, and with notifications posted as if they came from
 * the MTP stack. It then checks the effects through the base class's readers: services and
 * activities started or stopped, system settings, counts of broadcasts sent, and the integers told
 * to the stack, in order. Each test begins in the state setUpHost leaves, booted and on USB power.
 * Most tests begin with launch(), a boot-completed broadcast followed by a USB connection in MTP
 * mode. Timed behaviour is reached by advancing the main looper's clock with idleFor.
 */
package com.android.MtpApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.ITetheringConnector;
import android.net.ITetheringEventCallback;
import android.net.TetherStatesParcel;
import android.net.TetheringCallbackStartedParcel;
import android.net.TetheringConfigurationParcel;
import android.net.TetheringInterface;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

public class MtpReceiverTest extends MtpTestBase {
    @Test
    public void usbConnectedAfterBootLaunchesMtp() {
        launch();
        assertEquals(MtpService.class.getName(), startedService());
        assertEquals(1, setting("mtp_running_status"));
        // Boot completed alone tells only 16, as the boot test below shows, so 17, 10 and 2 follow
        // from the MTP connection, in that order.
        assertEquals(Arrays.asList(16, 17, 10, 2), told());
    }

    @Test
    public void syncStartBoostsOnceAndShowsMtpScreen() {
        launch();
        fromStack(5);
        fromStack(4);
        assertEquals(MtpApplication.class.getName(), startedActivity());
        // getNextStartedActivity consumes what it returns, so this null shows that stack
        // notifications 5 then 4 started the screen only once.
        assertNull(startedActivity());
        assertEquals(1, broadcasts("com.sec.android.intent.action.DVFS_BOOSTER"));
        assertEquals(1, setting("mtp_sync_alive"));
    }

    @Test
    public void launchWaitsForMediaScanner() {
        // Set before launch so that the scanner query finds the external volume being scanned.
        MediaProvider.scanning = true;
        launch();
        assertEquals(MtpService.class.getName(), startedService());
        // While scanning is reported, 2 is not yet told, even though the service has started.
        assertFalse(told().contains(2));
        MediaProvider.scanning = false;
        // The flag is cleared before the clock moves, so whatever runs in these five seconds sees
        // no volume being scanned; 2 must then appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(told().contains(2));
    }

    @Test
    public void bootCompletedResetsSettingsAndTellsFirstBootOnce() {
        Settings.System.putInt(cr, "mtp_running_status", 1);
        Settings.System.putInt(cr, "sdcard_launch", 1);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A second boot-completed broadcast adds nothing to what the stack is told: the single 16
        // below covers both broadcasts.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Arrays.asList(16), told());
        assertEquals(1, setting("first_boot"));
        // Both settings that were set to 1 above come back as 0.
        assertEquals(0, setting("mtp_running_status"));
        assertEquals(0, setting("sdcard_launch"));
        assertEquals(1, setting("boot_time_connected"));
    }

    @Test
    public void usbStateWhileMtpRunsRelaunchesBy3sAlarm() {
        launch();
        // Read before sending, so the alarm is expected 3000 ms later; the 100 ms tolerance
        // absorbs the time the send itself takes.
        long now = System.currentTimeMillis();
        // Connected with PTP on and MTP off, while MTP is running.
        send(usbState(true, false, true));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(now + 3000, alarm.triggerAtTime, 100);
        // The relaunch intent is read back from the alarm's PendingIntent.
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.android.MTP.LAUNCH_MTP", relaunch.getAction());
        assertTrue(relaunch.getBooleanExtra("rePtpEnabled", false));
        assertEquals(9, lastTold());
    }

    @Test
    public void secureLockHidesDriveUntilUnlock() {
        // Registers a tethering service whose callback reports nothing tethered, so any tethering
        // check in this test finds no tethered interface.
        noTethering();
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        // Restricted input mode with a secure keyguard: launch must then tell 12 and leave
        // mtp_drive_display at 0.
        shadowOf(km).setinRestrictedInputMode(true);
        shadowOf(km).setIsKeyguardSecure(true);
        launch();
        assertTrue(told().contains(12));
        assertEquals(0, setting("mtp_drive_display"));

        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(13, lastTold());
        assertEquals(1, setting("mtp_drive_display"));
        // The auth-key broadcast tells 13 again, so 13 appears twice in total.
        send(new Intent("com.intent.action.KIES_AUTHKEY_OK"));
        assertEquals(2, Collections.frequency(told(), 13));
    }

    @Test
    public void tetheringWhileMtpRunsStopsMtp() {
        launch();
        // Connected with neither MTP nor PTP, while MTP is running.
        send(usbState(true, false, false));
        assertEquals(MtpService.class.getName(), stoppedService());
        assertEquals(0, setting("mtp_running_status"));
    }

    @Test
    public void usbFileTransferRestrictionForbidsLaunch() {
        // The restriction is set for the test's own user, the user the app runs as.
        shadowOf(app.getSystemService(UserManager.class)).setUserRestriction(
                Process.myUserHandle(), UserManager.DISALLOW_USB_FILE_TRANSFER, true);
        launch();
        assertEquals(app.getString(R.string.security_policy_restriction),
                ShadowToast.getTextOfLatestToast());
        // The refusal shows as a toast with the policy string and no service start.
        assertNull(startedService());
    }

    @Test
    public void syncDoneIsCheckedTwoSecondsLaterThenFilesScanned() {
        launch();
        fromStack(10);
        // Stack notification 10, then 3. The file-scan broadcast is held back until two seconds
        // pass, then sent once, and mtp_sync_alive ends at 0.
        fromStack(3);
        assertEquals(0, broadcasts("android.intent.action.MTP_FILE_SCAN"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, broadcasts("android.intent.action.MTP_FILE_SCAN"));
        assertEquals(0, setting("mtp_sync_alive"));
    }

    @Test
    public void settingsPopupOnlyWhenNoSessionOpensIn60s() {
        launch();
        // No stack notification arrives in these 60 seconds, so the settings popup is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("com.android.settings.SettingsReceiverActivity", startedActivity());

        // Unplug and reconnect, then notification 14 arrives before the 60 seconds run out; no
        // popup follows.
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        send(usbState(true, true, false));
        fromStack(14);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(startedActivity());

        // Third round: the service itself starts, then a battery intent with plug 0 unplugs the
        // device; again no popup comes within 60 seconds.
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        send(usbState(true, true, false));
        Robolectric.buildService(MtpService.class).create().startCommand(0, 1);
        send(battery(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(startedActivity());
    }

    @Test
    public void sdCardRemovedWhileMtpRunsTellsStack5() {
        launch();
        send(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
        assertEquals(5, lastTold());
    }

    @Test
    public void usbLockAndAdminDisableStopMtpAndTellStack4() {
        launch();
        // The USB-lock broadcast stops the service, sets end_key_press and tells 4.
        send(new Intent("android.action.Usblockenabled"));
        assertEquals(MtpService.class.getName(), stoppedService());
        assertEquals(1, setting("end_key_press"));
        assertEquals(4, lastTold());

        // After a reconnect, the admin-disable broadcast must cause a second stop, because the
        // first stoppedService read consumed the earlier one.
        send(usbState(true, true, false));
        send(new Intent("edm.intent.action.disable.mtp"));
        assertEquals(MtpService.class.getName(), stoppedService());
        assertEquals(4, lastTold());
    }

    @Test
    public void noLaunchBeforeBootCompletes() {
        // No boot-completed broadcast has arrived yet, though sys.boot_completed is 1 from setup.
        send(usbState(true, true, false));
        assertNull(startedService());
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Now the broadcast has arrived but the property says not booted, and a connection still
        // starts nothing, so each condition alone is not enough.
        ShadowSystemProperties.override("sys.boot_completed", "0");
        send(usbState(true, true, false));
        assertNull(startedService());
    }

    @Test
    public void repeatedEnableAndSdCardLaunchAreSkipped() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With sdcard_launch at 1, the next connection starts no service and clears the setting to
        // 0.
        Settings.System.putInt(cr, "sdcard_launch", 1);
        send(usbState(true, true, false));
        assertNull(startedService());
        assertEquals(0, setting("sdcard_launch"));

        send(usbState(true, true, false));
        assertEquals(2, lastTold());
        // A third identical connection, right after one that told 2, adds nothing to what the
        // stack is told.
        int toldBefore = told().size();
        send(usbState(true, true, false));
        assertEquals(toldBefore, told().size());
    }

    /** The host's tethering service, with nothing tethered. */
    private static void noTethering() {
        // The callback-started parcel carries a USB interface pattern and an empty tethered list.
        TetheringCallbackStartedParcel started = new TetheringCallbackStartedParcel();
        started.config = new TetheringConfigurationParcel();
        started.config.tetherableUsbRegexs = new String[] {"rndis\\d"};
        started.states = new TetherStatesParcel();
        started.states.tetheredList = new TetheringInterface[0];
        // The proxy answers every method with null except registerTetheringEventCallback, which
        // calls the registered callback back at once with the parcel above.
        ShadowServiceManager.addBinderService("tethering", ITetheringConnector.class,
                (ITetheringConnector) Proxy.newProxyInstance(ITetheringConnector.class.getClassLoader(),
                        new Class<?>[] {ITetheringConnector.class}, (proxy, method, args) -> {
                            if (method.getName().equals("registerTetheringEventCallback")) {
                                ((ITetheringEventCallback) args[0]).onCallbackStarted(started);
                            }
                            return null;
                        }));
    }
}
