package com.android.MtpApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class UsbLaunchTest {
    @Test
    public void usbConnectedAfterBootLaunchesMtp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("sys.boot_completed", "1");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_STATE)
                .putExtra(UsbManager.USB_CONNECTED, true)
                .putExtra(UsbManager.USB_CONFIGURED, true)
                .putExtra(UsbManager.USB_FUNCTION_MTP, true));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MtpService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "mtp_running_status"));
        List<String> told = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MTPJNIInterface")) {
            if (item.msg.startsWith("notifyMTPStack ")) told.add(item.msg.substring(15));
        }
        assertEquals(Arrays.asList("16", "17", "10", "2"), told);
    }
}
