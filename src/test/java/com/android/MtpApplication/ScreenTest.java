/*
 * Tests the MTP screen and the foreground service. The first test fakes the phone service through
 * a proxy whose call state the test flips. It then follows the screen's animation frames, call
 * button and status-bar flags as the main looper's clock moves. The other tests launch MTP, open
 * the screen or start the service, and check what END_MTP, power disconnection and unplugging do
 * to settings, to the stack and to the screen. The service's work runs on its own looper, which
 * must be drained separately from the main one.
 */
package com.android.MtpApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.telephony.ITelephony;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.util.ReflectionHelpers;

public class ScreenTest extends MtpTestBase {
    /**
     * Static so the proxy reads its current value on every getCallState call, letting the test
     * switch the call state mid-run.
     */
    private static int callState;

    @Test
    public void screenAnimatesShowsCallButtonDuringCallAndSwallowsBack() {
        callState = TelephonyManager.CALL_STATE_OFFHOOK;
        // getCallState answers with callState; every other method answers null.
        ShadowServiceManager.addBinderService("phone", ITelephony.class,
                (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
                        new Class<?>[] {ITelephony.class},
                        (proxy, method, args) -> method.getName().equals("getCallState") ? callState : null));
        // Reset before building, so the screen starts from the first frame, connected01.
        ReflectionHelpers.setStaticField(MtpApplication.class, "ANIMATION_STATUS", 0);
        MtpApplication screen = Robolectric.buildActivity(MtpApplication.class).setup().get();
        ImageView frame = screen.findViewById(R.id.handle1);
        View callButton = screen.findViewById(R.id.callButton);
        assertEquals(R.drawable.connected01, shadowOf(frame.getBackground()).getCreatedFromResId());
        assertEquals(screen.getString(R.string.animation_synchronizing),
                ((TextView) screen.findViewById(R.id.mtp_animation_status)).getText().toString());
        assertEquals(View.VISIBLE, callButton.getVisibility());
        // The status-bar flags are compared as one raw value.
        ShadowStatusBarManager statusBar = Shadow.extract(screen.getSystemService(Context.STATUS_BAR_SERVICE));
        assertEquals(86573056, statusBar.getDisableFlags());

        callState = TelephonyManager.CALL_STATE_IDLE;
        // After 500 ms with the call ended, the frame moves on to connected02 and the call button
        // hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(R.drawable.connected02, shadowOf(frame.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, callButton.getVisibility());

        // A full back press, down then up, leaves the screen open.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void endMtpResetsSettingsAndTellsStack4ThenUnplugCloses() {
        launch();
        MtpApplication screen = Robolectric.buildActivity(MtpApplication.class).setup().get();
        // END_MTP clears mtp_running_status, sets end_key_press and tells 4, but the screen stays
        // open until unplugged.
        send(new Intent("com.android.END_MTP"));
        assertEquals(0, setting("mtp_running_status"));
        assertEquals(1, setting("end_key_press"));
        assertEquals(4, lastTold());
        assertFalse(screen.isFinishing());
        send(battery(0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void powerDisconnectedStopsMtpAndClosesScreen() {
        launch();
        MtpApplication screen = Robolectric.buildActivity(MtpApplication.class).setup().get();
        // Disconnecting power stops the service and finishes the screen.
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(MtpService.class.getName(), stoppedService());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serviceRunsInForegroundEndsMtpWhenUnpluggedAndTellsStack3OnDestroy() {
        launch();
        ServiceController<MtpService> controller =
                Robolectric.buildService(MtpService.class).create().startCommand(0, 1);
        // The service handles its start on its own looper, read by reflection, so that looper is
        // drained before the foreground check.
        Looper serviceLooper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(serviceLooper).idle();
        assertEquals(11112, shadowOf(controller.get()).getLastForegroundNotificationId());

        // Unplugging ends MTP and stops the service; destroying the service then tells 3.
        send(battery(0));
        assertEquals(0, setting("mtp_running_status"));
        assertEquals(MtpService.class.getName(), stoppedService());
        controller.destroy();
        assertEquals(3, lastTold());
    }
}
