/*
 * Robolectric tests of how the playlist manager starts: each test launches the Audio472699 screen
 * through an AppHost serving the sample hosts, then checks the manager's broadcasts, the saved
 * playlist file and the screen text. setUp's receiver records each broadcast as one "ACTION
 * STATUS" string, so a whole step is asserted as, for example, "PLAYLIST_LOADED FRESH". Tests
 * clear that list between phases.
 */
package com.jalnobex.msaddiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * File name the manager keeps the playlist under; file() resolves it in the app's private
     * files directory through getFileStreamPath, and tests check that it exists or write it
     * themselves.
     */
    private static final String FILENAME = "Audio472699_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); the store test moves a saved timestamp back
     * by two of these.
     */
    private static final long DAY_MILLIS = 86400000L;

    private final AppHost host = new AppHost();
    /**
     * Each manager broadcast with the status it carries, or else the stored status.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        host.serveSamples();
        // An IntentFilter matches only intents whose categories it lists in full, so
        // CATEGORY_DEFAULT is added to match broadcasts sent with it.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Actions are built as prefix + "broadcast." + name; the receiver keeps only the text
        // after the last dot, so "…broadcast.PLAYLIST_SAVED" records as "PLAYLIST_SAVED" plus a
        // status.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Audio472699_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without the STATUS extra the receiver reads the stored status at receive time,
                // so an intent sent after the manager stored SAVED records as, e.g.,
                // "PLAYLIST_EXPANDED SAVED".
                String status = intent.getStringExtra("com.jalnobex.msaddiq.PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + (status != null ? status : Audio472699_PlaylistManager.readStatus(host.app)));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private File file() {
        return host.app.getFileStreamPath(FILENAME);
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsTheSavedList() throws Exception {
        // No saved file yet: the launch is expected to report NOT_FOUND, expand the list, end
        // SAVED and leave the file behind.
        Audio472699 activity = host.launch();
        String screen = host.screen();
        assertTrue(screen, screen.contains("Morning") && screen.contains("Chime"));
        assertFalse(screen, screen.contains("More tracks"));
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_EXPANDED SAVED"));
        assertTrue(file().exists());
        Playlist expanded = Audio472699_PlaylistManager.getCurrentPlaylist();

        // Refresh expands again, with the spinner on the refresh item until the list is back.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.idle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(2, Collections.frequency(broadcasts, "PLAYLIST_EXPANDED SAVED"));

        broadcasts.clear();
        // Stop and restart on the same controller keep the activity alive; the test expects the
        // saved file to be read back as FRESH rather than expanded again.
        host.controller.pause().stop();
        host.idle();
        host.controller.restart().resume();
        host.idle();
        // Back from the background, the saved list is loaded again.
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_LOADED FRESH"));

        broadcasts.clear();
        // A full relaunch must load the file written above and never expand: no recorded string
        // may contain EXPANDED, and the screen text must equal the first start's.
        host.relaunch();
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_LOADED FRESH"));
        assertFalse(broadcasts.toString(), broadcasts.toString().contains("EXPANDED"));
        assertEquals(screen, host.screen());
        assertTrue(expanded.isSameList(Audio472699_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void withoutANetworkTheListIsBuiltFromTheArrays() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Audio472699 activity = host.launch();
        assertTrue(host.screen(), host.screen().contains("Evening") && !host.screen().contains("Morning"));
        assertTrue(broadcasts.toString(), broadcasts.isEmpty());
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void storeRoundTripAndAStaleOrCorruptFileIsExpandedAgain() throws Exception {
        // A playlist built by hand with set shuffle and repeat modes, an artist on item 1 and
        // current index 2, so the round trip has these values to carry.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio472699/playlist_902099_367906_472699";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.setTracks(host.app.getResources().getStringArray(R.array.Audio472699_track_files),
                new String[] {"Chime", "Evening"}, new String[0], new String[] {"asset", "file", "live"});
        Playlist playlist = builder.build();
        playlist.items.get(1).artist = "Artist";
        playlist.setCurrentIndex(2);
        // The snapshot's timestamp is moved back 2 × 86400000 ms before writing, which the launch
        // below is expected to report as STALE.
        Playlist.Store saved = new Playlist.Store(playlist);
        saved.timestamp -= 2 * DAY_MILLIS;
        // Try-with-resources closes the stream, flushing the buffer, before the load reads the
        // same file the manager uses.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file())))) {
            saved.write(out);
        }
        Playlist.Store store = new Playlist.Store();
        store.load(host.app, FILENAME);
        Playlist loaded = new Playlist(store, host.app);
        assertTrue(loaded.isSameList(playlist));
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, playlist.order, 2, saved.timestamp),
                Arrays.asList(loaded.shuffleMode, loaded.repeatMode, loaded.order, loaded.getCurrentIndex(), store.timestamp));

        // The file is two days old: the start finds it STALE and expands the list again.
        host.launch();
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_NOT_LOADED STALE"));
        assertTrue(host.screen(), host.screen().contains("Morning"));

        // Destroyed before the file is overwritten, so the next launch builds a new activity that
        // reads the broken file.
        host.controller.pause().stop().destroy();
        host.idle();
        // A truncated JSON start; the launch is expected to report ERROR_LOADING and still expand
        // the list.
        Files.write(file().toPath(), "{\"id\": [".getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        host.launch();
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_NOT_LOADED ERROR_LOADING"));
        assertTrue(host.screen(), host.screen().contains("Morning"));
    }

    @Test
    public void cancelDuringExpansionLeavesNoList() {
        // The cancel arrives while the expander fetches the remote playlist entry.
        host.server.createContext("/tracks/more.m3u", exchange -> {
            // Delivered from inside the handler, so the cancel reaches the manager while the fetch
            // still waits for this response.
            host.deliver(new Intent(Audio472699_PlaylistManager.ACTION_CANCEL, null, host.app,
                    Audio472699_PlaylistManager.class));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // The test expects the stored status CANCELLED_EXPANDING, an ERROR broadcast carrying it,
        // no saved file and no track on screen.
        host.launch();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio472699_PlaylistManager.readStatus(host.app));
        assertTrue(broadcasts.toString(), broadcasts.contains("ERROR CANCELLED_EXPANDING"));
        assertFalse(file().exists());
        assertFalse(host.screen(), host.screen().contains("Chime"));
    }
}
