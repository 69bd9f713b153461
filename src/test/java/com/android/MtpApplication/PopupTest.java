/*
 * Exercises two confirmation screens: StoreAddPopup, opened on a storage mount, and
 * BluetoothPopup, opened when MTP would launch with Bluetooth on. Each test builds the popup
 * activity and presses a dialog button through click. It then checks the result on the adapter, on
 * started services, on settings or on what the stack is told. click acts on the most recently
 * shown dialog, so the activity must be set up first.
 */
package com.android.MtpApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

public class PopupTest extends MtpTestBase {
    /**
     * Idling after the press lets any work the button posts run before the assertions.
     */
    static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void sdCardMountedAsksToRelaunchAndOkRelaunches() throws Exception {
        launch();
        File sdcard = new File("/storage/sdcard1");
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", sdcard, "SD card", UserHandle.CURRENT,
                        Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // Clears the activities started by launch, so the next one read is the popup.
        shadowOf(app).clearNextStartedActivities();
        // Robolectric routes manifest filters by action alone, so the intent carries no file: data
        send(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        // Started in response to the mount broadcast.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreAddPopup.class.getName(), popup.getComponent().getClassName());

        int before = told().size();
        // The popup is built with the intent the app sent, so it sees the same extras.
        Robolectric.buildActivity(StoreAddPopup.class, popup).setup();
        click(DialogInterface.BUTTON_POSITIVE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Alarms scheduled with the shadow AlarmManager are not fired by idling, so the alarm's
        // PendingIntent is sent directly.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        // Only what was told after the button press counts here: 6, 10 and 2.
        assertEquals(Arrays.asList(6, 10, 2), told().subList(before, told().size()));
    }

    @Test
    public void bluetoothOnAsksFirstAndYesLaunches() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        launch();
        // With Bluetooth on, the popup starts in place of the service.
        assertEquals(BluetoothPopup.class.getName(), startedActivity());
        assertNull(startedService());

        Robolectric.buildActivity(BluetoothPopup.class).setup();
        // Yes turns Bluetooth off, then starts the service and tells 2.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(adapter.isEnabled());
        assertEquals(MtpService.class.getName(), startedService());
        assertTrue(told().contains(2));
    }

    @Test
    public void bluetoothNoLeavesMtpOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        launch();
        Robolectric.buildActivity(BluetoothPopup.class).setup();
        // No leaves Bluetooth on, starts nothing, and stores 0 in mtp_usb_conditions_met.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(adapter.isEnabled());
        assertNull(startedService());
        assertEquals(0, setting("mtp_usb_conditions_met"));
    }

    @Test
    public void storeAddPopupClosesOnCancelAndOnUnplug() {
        Settings.System.putInt(cr, "sdcard_launch", 1);
        StoreAddPopup popup = Robolectric.buildActivity(StoreAddPopup.class).setup().get();
        // Cancel clears sdcard_launch and finishes the popup.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, setting("sdcard_launch"));
        assertTrue(popup.isFinishing());

        StoreAddPopup unplugged = Robolectric.buildActivity(StoreAddPopup.class).setup().get();
        // A battery intent with plug 0 finishes a popup that is still open.
        send(battery(0));
        assertTrue(unplugged.isFinishing());
    }
}
