/*
 * Robolectric test of the share and go-to-current-track actions. The share text starts from the
 * screen title, switches to a track chosen from a row's menu (group 4), and adds the track's URL
 * once onTrackClick has made a track current. sharedText takes the next started activity, checks
 * that it is a plain-text ACTION_SEND and returns its EXTRA_TEXT.
 */
package com.jalnobex.msaddiq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void sharesTheTitleBeforeAnyTrackThenTheChosenTrack() {
        Audio472699 activity = host.launch();
        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The home-as-up bit must be clear on this screen.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Audio", sharedText(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        RoboMenuItem row = new RoboMenuItem(0);
        row.setGroupId(4);
        activity.onContextItemSelected(row);
        assertEquals("Listening to Chime", sharedText(activity));

        // Clicking track 1 makes it current; after idle the share text names it and appends its
        // remote URL.
        activity.onTrackClick(1);
        host.idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Evening http://media.msaddiq.example/tracks/evening.wav",
                sharedText(activity));
    }

    private static String sharedText(Audio472699 activity) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
