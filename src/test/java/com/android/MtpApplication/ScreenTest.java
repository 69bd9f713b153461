package com.android.MtpApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreenTest extends MtpTestBase {
    @Test
    public void powerDisconnectedStopsMtpAndClosesScreen() {
        launch();
        MtpApplication screen = Robolectric.buildActivity(MtpApplication.class).setup().get();
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(MtpService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
