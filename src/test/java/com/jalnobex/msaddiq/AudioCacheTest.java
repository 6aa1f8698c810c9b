/*
 * Exercises the audio cache end to end, through the screen's long-press row menu and through
 * AudioCacheService, with track files served by AppHost. The tests cover a download surviving a
 * restart, pending bookkeeping that ends in one SAVED broadcast, a change made while a save is in
 * flight, a delete that ends after the service restarts, and merging the screen's older cache file
 * into the shared one. Asynchronous work is run by host.idle(), and results are read either from
 * the service or straight from the cache file through AudioCacheLoader.read. The static helpers
 * choose and listen are shared with FileDownloaderTest.
 */
package com.jalnobex.msaddiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Row 1 of the shipped list is this track: choosing row 1 in the menu downloads it, and the
     * assertions that follow look it up by this key.
     */
    static final String EVENING = "http://media.msaddiq.example/tracks/evening.wav";
    static final String MORNING = "http://media.msaddiq.example/tracks/morning.wav";
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Long-presses a row and chooses the item with the given title from its menu.
     */
    static void choose(Audio472699 activity, int row, int title) {
        // The row is counted among the RecyclerView's attached child views, and the dialog taken
        // is the latest one Robolectric recorded, which must be the menu the long press opened.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<CharSequence> titles = new ArrayList<>();
        // Titles compare with contentEquals because menu titles are CharSequence; the collected
        // titles only serve the failure message, listing what the menu did offer.
        for (int i = 0; i < items.getCount(); ++i) {
            titles.add(((MenuItem) items.getItem(i)).getTitle());
            if (activity.getString(title).contentEquals(titles.get(i))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no " + activity.getString(title) + " in " + titles);
    }

    static List<Intent> listen(Context context, String action) {
        // The returned list is live and the receiver is never unregistered, so callers read its
        // size after host.idle() has delivered the broadcasts.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // Every category an intent carries must be in the filter for it to match, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @Test
    public void downloadFromTheRowMenuIsStillCachedAfterARestart() throws Exception {
        host.serveSamples();
        Audio472699 activity = host.launch();
        choose(activity, 1, R.string.audio_context_menu_download);
        // The menu choice only starts the download; host.idle() runs it to the end before the file
        // is measured.
        host.idle();

        AudioCacheService service = host.service(AudioCacheService.class);
        File file = new File(service.getFilePath(EVENING));
        // The file must be exactly as long as the body AppHost.Samples.wav(8000) produces, so a
        // partial write fails here.
        assertEquals(AppHost.Samples.wav(8000).length, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(EVENING).status);
        assertTrue(service.isCached(EVENING));

        // the screen and the cache service start again, the map from its file
        host.controller.pause().stop().destroy();
        host.idle();
        host.restartCacheService();
        // the registry of cache maps went with the process
        AudioCacheService.putCache("audio_cache.dat", null);
        activity = host.launch();
        service = host.service(AudioCacheService.class);
        assertTrue(service.isCached(EVENING));
        // The reloaded map gives back the very same path, so the file was neither copied nor moved
        // by the restart.
        assertEquals(file.getPath(), service.getFilePath(EVENING));

        // the row now offers rewind of the saved progress and delete
        service.setProgress(EVENING, 60000);
        choose(activity, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, service.getItem(EVENING).progress);
        // Deleting removes the file and sets the status back to READY; the item itself stays in
        // the map.
        choose(activity, 1, R.string.audio_context_menu_delete_download);
        host.idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(EVENING));
        assertEquals(CacheItem.Status.READY, service.getItem(EVENING).status);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        host.serveSamples();
        Audio472699 activity = host.launch();
        choose(activity, 1, R.string.audio_context_menu_download_and_play);
        host.idle();

        String path = host.service(AudioCacheService.class).getFilePath(EVENING);
        AudioService player = host.service(AudioService.class);
        assertTrue(new File(path).exists());
        assertEquals(DataSource.toDataSource(path), shadowOf(player.player).getDataSource());
        assertEquals(AudioService.State.Playing, player.getState());
    }

    @Test
    public void downloadsStayPendingUntilTheyEndAndTheLastEndSavesOnce() throws Exception {
        host.serveSamples();
        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        List<Intent> saved = listen(host.app, "com.jalnobex.msaddiq.AudioCache.broadcast.SAVED");
        // queueDownload returns true for a new request and also for one already pending, as the
        // third call shows.
        assertTrue(service.queueDownload(EVENING));
        assertTrue(service.queueDownload(MORNING));
        // already pending: no second download, and no second count
        assertTrue(service.queueDownload(EVENING));
        assertTrue(service.isPending(EVENING) && service.isPending(MORNING));
        host.idle();

        assertFalse(service.isPending(EVENING) || service.isPending(MORNING));
        // Two downloads ended but only one SAVED broadcast arrived: the save runs once, after the
        // last pending download ends.
        assertEquals(1, saved.size());
        // Reading the file rather than the service checks what was actually written to disk.
        AudioCacheMap file = AudioCacheLoader.read(host.app, "audio_cache.dat");
        assertTrue(file.isCached(EVENING) && file.isCached(MORNING));
        // a request that starts no download: the notification stays down
        assertTrue(service.queueDownload(EVENING));
        assertFalse(service.queueDownload(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileTheMapIsSavedIsWrittenWhenTheServiceEnds() throws Exception {
        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        service.requestSave("audio_cache.dat");
        // the saver has written the file, its SAVED is not yet handled
        host.deliver(shadowOf(host.app).getNextStartedService());
        shadowOf(AppHost.workerLooper(host.service(AudioCacheSaver.class))).idle();
        // Moving the clock a second on either side of setStatus keeps the ERROR change at a
        // different, later time than the save just written.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        service.setStatus(MORNING, CacheItem.Status.ERROR);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        host.idle();
        // The file from the earlier save predates the ERROR change, so the assertion requires the
        // service's ending to have written it.
        host.restartCacheService();
        host.idle();
        assertEquals(CacheItem.Status.ERROR,
                AudioCacheLoader.read(host.app, "audio_cache.dat").getStatus(MORNING));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsRecordedInItsMap() throws Exception {
        host.serveSamples();
        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        service.queueDownload(EVENING);
        host.idle();
        File file = new File(service.getFilePath(EVENING));
        // The old service's map object is kept so that the check after the restart reads this
        // object, whatever the restarted service holds.
        AudioCacheMap map = service.currentMap;
        // deleteCachedFile returns true before the delete has finished; the restart comes first,
        // and host.idle() lets the delete end.
        assertTrue(service.deleteCachedFile(EVENING));
        host.restartCacheService();
        host.idle();
        assertFalse(file.exists());
        assertFalse(map.isCached(EVENING));
    }

    @Test
    public void theScreensOldCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        String kept = "http://media.msaddiq.example/tracks/kept.wav";
        // Both maps are built with null and give the same getCacheDir(), so all three files sit in
        // one directory.
        AudioCacheMap shared = new AudioCacheMap(null), old = new AudioCacheMap(null);
        File dir = new File(shared.getCacheDir());
        dir.mkdirs();
        record(shared, EVENING, "evening.wav");
        // the same track downloaded twice: the shared record wins and the other file goes
        record(old, EVENING, "evening-1.wav");
        record(old, MORNING, "morning.wav");
        // cached in the old file only: kept against the shared record of a failed download
        record(old, kept, "kept.wav");
        shared.setStatus(kept, CacheItem.Status.ERROR);
        // The shared map is written under "audio_cache.dat" and the old one under the screen's own
        // name before launch, so the first start of the service performs the merge.
        AudioCacheSaver.write(host.app, "audio_cache.dat", shared);
        AudioCacheSaver.write(host.app, "Audio472699_cache.dat", old);

        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        // The shared record's evening.wav wins and the duplicate evening-1.wav is deleted, while
        // MORNING and kept come over from the old file, which is then removed.
        assertEquals(new File(dir, "evening.wav").getPath(), service.getFilePath(EVENING));
        assertFalse(new File(dir, "evening-1.wav").exists());
        assertTrue(service.isCached(MORNING) && service.isCached(kept));
        assertFalse(host.app.getFileStreamPath("Audio472699_cache.dat").exists());
    }

    private static void record(AudioCacheMap map, String key, String name) throws Exception {
        // The created file is empty; the merge only needs the file to exist and the record to say
        // cached, DOWNLOADED, at that path.
        File file = new File(map.getCacheDir(), name);
        file.createNewFile();
        map.setPath(key, file.getPath());
        map.setCached(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
    }
}
