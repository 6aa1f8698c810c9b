/*
 * Robolectric tests of the track-info dialog. askInfo picks the info entry (group 6) from a row's
 * menu, the activity runs a TrackInfoTask behind a progress dialog, and section reads one text
 * field of the resulting info dialog. Remote tracks get their tags from
 * ShadowMediaMetadataRetriever data registered by URL and bundled assets through a file-descriptor
 * transform. For the live stream the activity also reads the statistics page the test serves at
 * /7.html.
 */
package com.jalnobex.msaddiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * URL of the remote sample track; metadata registered under this exact string is what the
     * retriever returns for track 1.
     */
    private static final String EVENING = "http://media.msaddiq.example/tracks/evening.wav";
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Chooses "track info" in the row menu of a track, as a long press does.
     */
    private void askInfo(Audio472699 activity, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /**
     * The text of a section of the one info dialog on screen, or null where it is hidden.
     */
    private static String section(int textId) {
        String text = null;
        int infoDialogs = 0;
        // The HashSet counts a dialog listed twice only once; only showing dialogs that have a
        // title_text view count as info dialogs, which leaves out the progress dialog.
        for (Dialog dialog : new HashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                ++infoDialogs;
                View view = dialog.findViewById(textId);
                // A section that is GONE or INVISIBLE yields null, which the tests use to assert
                // that a field is hidden.
                if (view.getVisibility() == View.VISIBLE) text = ((TextView) view).getText().toString();
            }
        }
        // Fails when no info dialog, or more than one, is showing, so a test must cancel each info
        // dialog before asking again.
        assertEquals("info dialogs shown", 1, infoDialogs);
        return text;
    }

    private void servePage(String line) throws Exception {
        // Wraps the line in a minimal HTML body served as text/html at /7.html.
        host.serve("/7.html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8),
                "text/html");
    }

    @Test
    public void liveStreamShowsItsListenerLinesAndATitleWithCommas() throws Exception {
        host.serveSamples();
        // Fields by position: 12 listeners, 40 peak, 100 max, 9 unique and 128 kbps, as the
        // assertion shows; everything after the sixth comma is kept as the title, commas included.
        servePage("12,1,40,100,9,128,Night Song, Part 2, Live");
        Audio472699 activity = host.launch();
        askInfo(activity, 2);
        host.idle();
        assertEquals("Msaddiq Radio\n\nNight Song, Part 2, Live", section(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps", section(R.id.shoutcast_text));
        assertEquals("The live radio stream.", section(R.id.description_text));
    }

    @Test
    public void badStatisticsPageIsRememberedAndNotFetchedAgain() throws Exception {
        host.serveSamples();
        servePage("off air");
        Audio472699 activity = host.launch();
        askInfo(activity, 2);
        host.idle();
        assertEquals("Msaddiq Radio", section(R.id.title_text));
        assertNull(section(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().cancel();

        // A fetch now would find listener lines.
        host.serveSamples();
        askInfo(activity, 2);
        host.idle();
        assertEquals("Msaddiq Radio", section(R.id.title_text));
        assertNull(section(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        host.serveSamples();
        Audio472699 activity = host.launch();
        askInfo(activity, 2);
        // Kept in a local so isCancelled can be checked on this task after the dialog is gone.
        TrackInfoTask<?, ?> task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        host.idle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void bundledAndRemoteTracksShowTheirOwnTags() throws Exception {
        // Artist and year are keyed by the track URL; no album is given, so that section is
        // expected to be hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EVENING),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Msaddiq Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EVENING),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Every file descriptor the retriever opens maps to the key "asset", so the bundled chime
        // read from assets gets the album registered under it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        Audio472699 activity = host.launch();
        askInfo(activity, 1);
        host.idle();
        assertEquals("Evening", section(R.id.title_text));
        assertEquals("Msaddiq Ensemble", section(R.id.artist_text));
        assertNull(section(R.id.album_text));
        assertEquals("2019", section(R.id.year_text));
        ShadowDialog.getLatestDialog().cancel();

        askInfo(activity, 0);
        host.idle();
        assertEquals("Chime", section(R.id.title_text));
        assertNull(section(R.id.artist_text));
        assertEquals("Bells", section(R.id.album_text));
        assertEquals("A short chime that ships with the app.", section(R.id.description_text));
    }

    @Test
    public void unreadableTrackShowsTheFailureToast() {
        // The retriever throws for the remote URL; the activity is expected to show the failure
        // toast, close the progress dialog and clear showingTrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EVENING),
                new IllegalArgumentException("not media"));
        Audio472699 activity = host.launch();
        askInfo(activity, 1);
        host.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.showingTrackInfo);
    }
}
