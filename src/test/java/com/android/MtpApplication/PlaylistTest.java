package com.android.MtpApplication;

import static org.junit.Assert.assertEquals;

import android.provider.MediaStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PlaylistTest extends MtpTestBase {
    private static final String DIR = "/storage/sdcard0/Playlists/";

    @Test
    public void addedRenamedAndRemovedPlaylistsAreSentToStack() {
        MediaProvider.playlists.add(new Object[] {1, "Road", DIR + "Road"});
        launch();
        assertEquals(DIR + "Road", MtpPlaylistObserver.map.get(1));

        MediaProvider.playlists.add(new Object[] {2, "Gym", DIR + "Gym"});
        playlistsChanged();
        MediaProvider.playlists.set(1, new Object[] {2, "Run", DIR + "Run"});
        playlistsChanged();
        MediaProvider.playlists.remove(1);
        playlistsChanged();
        assertEquals(Arrays.asList("sendPlaAdded " + DIR + "Gym.pla",
                "sendPlaRemoved " + DIR + "Gym.pla", "sendPlaAdded " + DIR + "Run.pla",
                "sendPlaRemoved " + DIR + "Run.pla"), playlistCalls());
    }

    @Test
    public void playlistNameThatNoFileCanHoldIsNotSent() {
        launch();
        MediaProvider.playlists.add(new Object[] {3, "a:b", DIR + "a:b"});
        playlistsChanged();
        assertEquals(0, playlistCalls().size());
    }

    private void playlistsChanged() {
        cr.notifyChange(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null);
        idle();
    }

    private static List<String> playlistCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MTPJNIInterface")) {
            if (item.msg.startsWith("sendPla")) calls.add(item.msg);
        }
        return calls;
    }
}
