package com.android.MtpApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;

public class MtpReceiverTest extends MtpTestBase {
    @Test
    public void usbConnectedAfterBootLaunchesMtp() {
        launch();
        assertEquals(MtpService.class.getName(), startedService());
        assertEquals(1, setting("mtp_running_status"));
        assertEquals(Arrays.asList(16, 17, 10, 2), told());
    }

    @Test
    public void syncStartBoostsOnceAndShowsMtpScreen() {
        launch();
        fromStack(5);
        fromStack(4);
        assertEquals(MtpApplication.class.getName(), startedActivity());
        assertNull(startedActivity());
        long boosts = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.sec.android.intent.action.DVFS_BOOSTER".equals(i.getAction())).count();
        assertEquals(1, boosts);
        assertEquals(1, setting("mtp_sync_alive"));
    }

    @Test
    public void launchWaitsForMediaScanner() {
        MediaProvider.scanning = true;
        launch();
        assertEquals(MtpService.class.getName(), startedService());
        assertFalse(told().contains(2));
        MediaProvider.scanning = false;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(told().contains(2));
    }
}
