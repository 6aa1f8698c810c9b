/*
 * Tests playback through AudioService, driven from the screen's rows, transport buttons, seek bar
 * and menu. They also cover the error state when a track cannot be prepared, shuffle and repeat
 * modes kept across a relaunch, an autoplay intent that names a list the service does not hold,
 * and a reloaded copy of the current list. Media runs on Robolectric's ShadowMediaPlayer, so what
 * plays is read back as its DataSource, and playback time moves by idling loopers. The last two
 * tests use Playlist alone to check the end of the list under each repeat mode and that shuffle
 * visits each track once.
 */
package com.jalnobex.msaddiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EVENING = "http://media.msaddiq.example/tracks/evening.wav";
    private static final String RADIO = "http://radio.msaddiq.example:8000/";

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private DataSource playing() {
        // This is the data source the shadow player recorded, which the tests compare with
        // DataSource.toDataSource of the expected URI.
        return shadowOf(service().player).getDataSource();
    }

    @Test
    public void tappingARowPlaysThatTrackAndPauseHoldsIt() {
        Audio472699 activity = host.launch();
        activity.onTrackClick(1);
        host.idle();
        assertEquals(DataSource.toDataSource(EVENING), playing());
        assertEquals(AudioService.State.Playing, service().getState());
        // Row 1 is an http URL, and the service reports it as streaming.
        assertTrue(service().isStreaming());
        String screen = host.screen();
        assertTrue(screen, screen.contains(" ▶ Evening"));
        // The footer reads title, elapsed / total time, then the button label, which flips from
        // [pause] to [play] once the player pauses.
        assertTrue(screen, screen.endsWith("Evening  0:00 / 2:05  [pause]"));

        activity.findViewById(R.id.pause).performClick();
        host.idle();
        assertEquals(AudioService.State.Paused, service().getState());
        assertTrue(host.screen().endsWith("Evening  0:00 / 2:05  [play]"));
    }

    @Test
    public void seekNextPrevStopAndTheEndOfTheListActOnTheService() {
        Audio472699 activity = host.launch();
        activity.onTrackClick(1);
        host.idle();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would do; 60000 ms shows
        // as 1:00 in the footer.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.idle();
        assertEquals(60000, service().getCurrentPosition());
        assertTrue(host.screen().endsWith("Evening  1:00 / 2:05  [pause]"));

        activity.findViewById(R.id.next).performClick();
        host.idle();
        assertEquals(DataSource.toDataSource(RADIO), playing());
        assertTrue(host.screen().endsWith("Msaddiq Radio  0:00 / 2:05  [pause]"));

        // repeat is off and the radio is the last track: its end stops the player
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_DURATION_MILLIS + 1000));
        host.idle();
        assertEquals(AudioService.State.Stopped, service().getState());

        // Prev from the stopped radio goes back to Evening and starts playing again.
        activity.findViewById(R.id.prev).performClick();
        host.idle();
        assertEquals(DataSource.toDataSource(EVENING), playing());
        assertEquals(AudioService.State.Playing, service().getState());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.State.Stopped, service().getState());
        // After stop, getCurrentPosition reports -1 while the footer still shows 0:00.
        assertEquals(-1, service().getCurrentPosition());
        assertTrue(host.screen().endsWith("0:00 / 2:05  [play]"));
    }

    @Test
    public void aTrackThatCannotBePreparedReportsAnErrorAndStops() {
        // addException makes preparing this data source throw an IOException; the footer then
        // shows the error text with 0:00 / 0:00.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EVENING), new IOException("unreachable"));
        Audio472699 activity = host.launch();
        activity.onTrackClick(1);
        host.idle();
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(host.screen().endsWith("Unable to play Evening  0:00 / 0:00  [play]"));
    }

    @Test
    public void shuffleAndRepeatSurviveARelaunch() {
        Audio472699 activity = host.launch();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // Two repeat taps reach ALL_TRACKS; after the relaunch a single tap goes from ALL_TRACKS
        // to off, which holds only if the mode was restored.
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        activity = host.relaunch();
        // the next taps go on from the saved modes
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAutoplayForAListTheServiceDoesNotHoldLoadsItFirst() {
        host.launch();
        // The screen's list is kept before setPlaylist swaps in three unrelated tracks, so the
        // intent below names a playlist id the service no longer holds.
        Playlist screenList = service().getPlaylist();
        service().setPlaylist(threeTracks());
        String prefix = Audio472699_PlaylistManager.getActionPrefix();
        // the play intent a download's autoplay fires (context group 11)
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra("com.example.audioapp.extra.TRACK_INDEX", 1)
                .putExtra("com.example.audioapp.extra.PLAYLIST_ID", screenList.id)
                .putExtra("com.example.audioapp.extra.PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra("com.example.audioapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio472699_PlaylistManager.createLoadIntent(host.app, "Audio472699_playlist.json"), 0));
        host.deliver(play);
        // peek leaves the load request queued and undelivered; the service has only asked for the
        // load and stays Stopped until the manager answers.
        assertEquals(Audio472699_PlaylistManager.ACTION_LOAD, shadowOf(host.app).peekNextStartedService().getAction());
        assertEquals(AudioService.State.Stopped, service().getState());

        // the manager's answer once its load is done (its playlist file store is not part of this)
        Audio472699_PlaylistManager.setCurrentPlaylist(screenList);
        // On this broadcast the service takes the manager's current list and plays index 1 of it,
        // Evening.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.idle();
        assertEquals(DataSource.toDataSource(EVENING), playing());
        assertEquals(AudioService.State.Playing, service().getState());
    }

    @Test
    public void aListLoadedAgainAsACopyKeepsTheTrackTheServicePlays() throws Exception {
        Audio472699 activity = host.launch();
        activity.onTrackClick(1);
        host.idle();
        // the same list read from its file, at another track
        Playlist.Store store = new Playlist.Store();
        store.load(host.app, "Audio472699_playlist.json");
        Playlist copy = new Playlist(store, host.app);
        copy.setCurrentIndex(0);
        Audio472699_PlaylistManager.setCurrentPlaylist(copy);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(Audio472699_PlaylistManager
                .getActionPrefix() + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.idle();
        // The service adopts the copy but moves the copy's index to the track it is playing, 1, so
        // the ▶ marker stays on Evening.
        assertSame(copy, service().getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
        assertTrue(host.screen(), host.screen().contains(" ▶ Evening"));
    }

    private static Playlist threeTracks() {
        String[] files = {"a.wav", "b.wav", "c.wav"};
        // The same three names fill each of the first three arrays and every track is marked
        // "asset"; the Builder gets null, and these list-only tests run with that.
        return new Playlist.Builder(null).setTracks(files, files, files,
                new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void theEndOfTheListFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // The index starts at 2, the last track. With repeat off, moveNext returns false and stays
        // at 2; ONE_TRACK returns true and stays at 2; ALL_TRACKS returns true and wraps to 0.
        assertFalse(playlist.moveNext(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveNext(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveNext(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // Three successful moves give three distinct indices, so shuffle() leaves the list before
        // the first entry of order, and the loop stops when moveNext returns false at
        // order.get(2).
        while (playlist.moveNext(Playlist.Trigger.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        assertEquals(playlist.order.get(2), Integer.valueOf(playlist.getCurrentIndex()));
    }
}
