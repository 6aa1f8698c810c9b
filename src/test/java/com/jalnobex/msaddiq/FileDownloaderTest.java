/*
 * Tests the FileDownloader service directly with start intents built from its extras and answered
 * by AppHost's local server. A directory target takes its file name from the URL, and with
 * overwrite false an existing file is kept. A named cache file receives the record instead of the
 * screen's map, and a text/html response becomes an ERROR broadcast. A cancel stops only a running
 * download of the same URI whose timestamp is not older. Results are read from files, from
 * broadcasts gathered with AudioCacheTest.listen, and from AudioCacheService.
 */
package com.jalnobex.msaddiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String EVENING = AudioCacheTest.EVENING;
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    private Intent download(String uri, String toPath, boolean overwrite) {
        // The intent has no action; its extras give the source URI, the target (a file or a
        // directory) and whether an existing file may be replaced.
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra("com.jalnobex.msaddiq.extra.FROM_URI", uri);
        intent.putExtra("com.jalnobex.msaddiq.extra.TO_PATH", toPath);
        intent.putExtra("com.jalnobex.msaddiq.extra.OVERWRITE", overwrite);
        return intent;
    }

    private Intent cancel(String uri, long timestamp) {
        // The timestamp is weighed against the running download; a cancel stamped earlier than the
        // download leaves it running, as the last test checks.
        Intent intent = new Intent("com.jalnobex.msaddiq.FileDownloader.action.CANCEL", null,
                host.app, FileDownloader.class);
        intent.putExtra("com.jalnobex.msaddiq.extra.FROM_URI", uri);
        intent.putExtra("com.jalnobex.msaddiq.extra.TIMESTAMP", timestamp);
        return intent;
    }

    @Test
    public void aDirectoryTargetGetsTheUrlsFileNameAndAnExistingFileIsKept() throws Exception {
        host.serveSamples();
        List<Intent> downloaded = AudioCacheTest.listen(host.app, FileDownloader.ACTION_DOWNLOADED);
        File dir = new File(host.app.getFilesDir(), "downloads");
        dir.mkdirs();
        File file = new File(dir, "evening.wav");

        // The target is the directory itself, so the file lands at downloads/evening.wav.
        host.app.startService(download(EVENING, dir.getPath(), true));
        host.idle();
        assertEquals(AppHost.Samples.wav(8000).length, file.length());

        // The server now sends a shorter body, yet with overwrite false the file keeps its full
        // length, and the second DOWNLOADED broadcast still reports the file's path as TO_PATH.
        host.serve("/tracks/evening.wav", AppHost.Samples.wav(100), "audio/wav");
        host.app.startService(download(EVENING, file.getPath(), false));
        host.idle();
        assertEquals(AppHost.Samples.wav(8000).length, file.length());
        assertEquals(2, downloaded.size());
        assertEquals(file.getPath(), downloaded.get(1).getStringExtra("com.jalnobex.msaddiq.extra.TO_PATH"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        host.serveSamples();
        host.launch();
        // createTempPath gives a path for EVENING under the cache directory; its parent is made
        // here because the downloader is pointed at that path directly.
        String path = new AudioCacheMap(null).createTempPath(EVENING);
        new File(path).getParentFile().mkdirs();
        Intent intent = download(EVENING, path, false);
        // This extra names the cache file to update: the record lands in other_cache.dat, and the
        // running service's map gains no item for EVENING.
        intent.putExtra("com.jalnobex.msaddiq.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        host.app.startService(intent);
        host.idle();
        AudioCacheMap other = AudioCacheLoader.read(host.app, "other_cache.dat");
        assertTrue(other.isCached(EVENING));
        assertEquals(path, other.getFilePath(EVENING));
        assertFalse(host.service(AudioCacheService.class).hasItem(EVENING));
    }

    @Test
    public void anUnacceptableMimeTypeIsAnError() throws Exception {
        host.serveSamples();
        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        List<Intent> errors = AudioCacheTest.listen(host.app, "com.jalnobex.msaddiq.AudioCache.broadcast.ERROR");
        String page = "http://radio.msaddiq.example:8000/7.html";
        // The response for this page is text/html, which the error message must name; the item
        // ends in ERROR, is not cached, and leaves no file at its path.
        service.queueDownload(page);
        host.idle();
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertEquals(page, errors.get(0).getStringExtra("com.jalnobex.msaddiq.extra.FILE"));
        assertTrue(errors.get(0).getStringExtra("com.jalnobex.msaddiq.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void cancelStopsTheActiveDownloadOfItsUriUnlessOlder() throws Exception {
        host.serveSamples();
        CountDownLatch requested = new CountDownLatch(1), released = new CountDownLatch(1);
        byte[] wav = AppHost.Samples.wav(8000);
        // This handler counts down requested when the request arrives and then blocks for up to 20
        // seconds until released, holding the download active while cancels arrive.
        host.server.createContext("/tracks/evening.wav", exchange -> {
            requested.countDown();
            try {
                released.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            }
        });
        Audio472699 activity = host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        AudioCacheTest.choose(activity, 1, R.string.audio_context_menu_download);
        // The downloader start that the menu issued is delivered, then the latch wait ensures the
        // request is in flight before any cancel.
        host.deliver(shadowOf(host.app).getNextStartedService());
        assertTrue(requested.await(20, TimeUnit.SECONDS));

        // while it downloads: a cancel of another uri, and one older than the download
        host.deliver(cancel(AudioCacheTest.MORNING, System.currentTimeMillis()));
        // Timestamp 1 is older than any download start, so this cancel must be ignored, like the
        // one for MORNING.
        host.deliver(cancel(EVENING, 1));
        // Only the main looper is idled, so the download stays blocked and the status must still
        // be DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(EVENING).status);

        AudioCacheTest.choose(activity, 1, R.string.audio_context_menu_cancel_download);
        // The menu's cancel is delivered while the handler still blocks; releasing it afterwards
        // lets the transfer finish, yet the status must end CANCELLED with no file left.
        host.deliver(shadowOf(host.app).getNextStartedService());
        released.countDown();
        host.idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(EVENING).status);
        assertFalse(service.isCached(EVENING));
        assertFalse(new File(service.getFilePath(EVENING)).exists());
    }
}
