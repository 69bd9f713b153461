/*
 * Checks the playlist messages the app gives the stack. Rows are changed in MediaProvider's
 * playlist list, and a change is notified on the external playlists URI. The sendPla lines logged
 * by MTPJNIInterface are then compared in order. Each path sent is the row's data path with .pla
 * appended.
 */
package com.android.MtpApplication;

import static org.junit.Assert.assertEquals;

import android.provider.MediaStore;
import java.util.Arrays;
import org.junit.Test;

public class PlaylistTest extends MtpTestBase {
    private static final String DIR = "/storage/sdcard0/Playlists/";

    @Test
    public void addedRenamedAndRemovedPlaylistsAreSentToStack() {
        MediaProvider.playlists.add(new Object[] {1, "Road", DIR + "Road"});
        launch();
        // A playlist present at launch is loaded into the map, but the expected list below shows
        // it is never sent.
        assertEquals(DIR + "Road", MtpPlaylistObserver.map.get(1));

        MediaProvider.playlists.add(new Object[] {2, "Gym", DIR + "Gym"});
        playlistsChanged();
        // Same id 2 with a new name: the rename shows as removal of the old .pla path, followed by
        // addition of the new one.
        MediaProvider.playlists.set(1, new Object[] {2, "Run", DIR + "Run"});
        playlistsChanged();
        MediaProvider.playlists.remove(1);
        playlistsChanged();
        assertEquals(Arrays.asList("sendPlaAdded " + DIR + "Gym.pla",
                "sendPlaRemoved " + DIR + "Gym.pla", "sendPlaAdded " + DIR + "Run.pla",
                "sendPlaRemoved " + DIR + "Run.pla"), stackCalls("sendPla"));
    }

    @Test
    public void playlistNameThatNoFileCanHoldIsNotSent() {
        launch();
        // A name holding a colon yields no sendPla call at all.
        MediaProvider.playlists.add(new Object[] {3, "a:b", DIR + "a:b"});
        playlistsChanged();
        assertEquals(0, stackCalls("sendPla").size());
    }

    private void playlistsChanged() {
        // Notifies with no observer excluded, then drains the looper so the app's observer has run
        // before the assertions.
        cr.notifyChange(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null);
        idle();
    }
}
