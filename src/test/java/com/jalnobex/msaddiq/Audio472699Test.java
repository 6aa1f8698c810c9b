/*
 * Robolectric smoke test that launches the playlist screen through AppHost and reads the screen
 * back as text. It checks for the "[Audio]" marker and for every entry of the track-titles array
 * except "More tracks".
 */
package com.jalnobex.msaddiq;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio472699Test {
    /**
     * Each test gets a fresh host, and tearDown closes it after every test, pass or fail.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void playlistScreenOpensWithTheShippedTracks() {
        host.launch();
        String screen = host.screen();
        assertTrue(screen, screen.contains("[Audio]"));
        for (String title : host.app.getResources().getStringArray(R.array.Audio472699_track_titles)) {
            // "More tracks" is exempt from the check; every other title from the array must appear
            // somewhere in the rendered text.
            if (!title.equals("More tracks")) assertTrue(screen, screen.contains(title));
        }
    }
}
