/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the file name, playlist ID or status
 * name. Every step writes a PlaylistStatus into SharedPreferences, so other components can poll
 * progress through the static is… helpers and readStatus even after this service has stopped. The
 * static currentPlaylist is the one shared playlist: a successful load or expand replaces it, and
 * expand and save read it. Cancel is handled in onStartCommand on the main thread, through
 * volatile fields that the worker checks after loading or expanding.
 */
package com.jalnobex.msaddiq;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472699_PlaylistManager extends IntentService {
    /**
     * Each action string here and each broadcast action below begins with getActionPrefix(); the
     * extra keys do not.
     */
    public static final String ACTION_LOAD = "com.jalnobex.msaddiq.Audio472699.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.jalnobex.msaddiq.Audio472699.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.jalnobex.msaddiq.Audio472699.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.jalnobex.msaddiq.Audio472699.PlaylistManager.action.CANCEL";

    private static final String PREFS_NAME = "com.jalnobex.msaddiq.Audio472699.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * These extra keys are used both on incoming request intents and on outgoing broadcasts, so
     * receivers read results with the same keys.
     */
    private static final String FILENAME_EXTRA = "com.jalnobex.msaddiq.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.jalnobex.msaddiq.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "com.jalnobex.msaddiq.PlaylistManager.extra.STATUS";
    private static final String FILES_RES_ID_EXTRA = "com.jalnobex.msaddiq.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.jalnobex.msaddiq.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.jalnobex.msaddiq.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.jalnobex.msaddiq.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.jalnobex.msaddiq.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.jalnobex.msaddiq.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = "com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.ERROR";

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from the
     * main thread, hence volatile.
     */
    private volatile Playlist.Store playlistStore;
    private volatile Playlist.Expander playlistExpander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel request and not cleared by any code here, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances; set after a successful load or expand, or directly
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the persisted status, not the instance field, so it reflects the last status written
     * even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
     * positive value; an intent without the extra would get the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472699_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when no status has been written yet; stored values come from setStatus via
     * name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPrefs && sharedPrefs.contains(STATUS_KEY)) {
            String statusName = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns null when the load is cancelled, ends FAILED, is stale, finds no file or hits an
     * IOException. Cancel leaves the status unchanged; FAILED gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.Store();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so age is measured from the start of the
                // load, not its end.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && playlistStore.state != Playlist.Store.State.FAILED) {
                    long age = now - playlistStore.timestamp;
                    // Worked case: with a max age of 86,400,000 ms and a file timestamp 25 hours
                    // old, age is 90,000,000, so the status is STALE and null is returned; a
                    // timestamp in the future (negative age) is also treated as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sets
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.state == Playlist.Store.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return "com.jalnobex.msaddiq.Audio472699" + ".PlaylistManager.";
    }

    /**
     * The name given to super is used for the worker thread; the UNKNOWN status is set only in
     * memory, and the stored preference is left as it was.
     */
    public Audio472699_PlaylistManager() {
        super("Audio472699_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastError and every send below rely on this, so broadcasts work only after onCreate
        // has run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone, so destroying the service does not mark an
        // in-progress write as cancelled; only a pending or running load store is.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.state == Playlist.Store.State.PENDING
                    || playlistStore.state == Playlist.Store.State.RUNNING) {
                playlistStore.state = Playlist.Store.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.Expander.State.PENDING
                    || playlistExpander.state == Playlist.Expander.State.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so pollers see loading even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent lacks the max-age
                // extra.
                long defaultMaxAgeMillisecs = 60 * 60 * 1000L * 24; // millisecs in 24hours
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, defaultMaxAgeMillisecs);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel check comes first, so a cancel that arrives while loading reports
                    // CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || ((playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(FILENAME_EXTRA, filename);
                            loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist loaded or expanded earlier; with none present,
                // the final else reports ERROR_EXPANDING with neither a file name nor an ID.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs both a non-empty file name and the flag; a null file name
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
                    Playlist expandedPlaylist = null;
                    // Checks for a cancel that arrived before expansion started; a cancel during
                    // expansion is caught by the expander check after it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // The four resource arrays are passed as parallel lists to the
                                // expander, which was given the source playlist's description,
                                // author, category and artwork first.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.artwork = playlist.artwork;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Expander cancellation wins over a null result: a cancelled expander gives
                    // CANCELLED_EXPANDING, any other null result gives ERROR_EXPANDING, and both
                    // send an error with the playlist ID.
                    if ((playlistExpander != null && playlistExpander.isCancelled()) || expandedPlaylist == null) {
                        if (playlistExpander != null && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the status moves from EXPANDED
                            // through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written even when there is no current playlist; savePlaylist then ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The field is updated first because broadcastError reads it; commit writes the preference
     * synchronously, so readStatus from other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current status, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Every path that does not reach the SAVED broadcast falls through to ERROR_SAVING: a null
     * playlist, a null or empty file name, or any IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any load store, and because the status is SAVING, onDestroy will not
            // mark it cancelled.
            playlistStore = new Playlist.Store(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                Playlist.Store store = playlistStore;
                store.state = Playlist.Store.State.RUNNING;
                DataOutputStream stream = null;
                try {
                    // openFileOutput in MODE_PRIVATE replaces any existing app-private file with
                    // this name.
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    store.write(stream);
                    store.state = Playlist.Store.State.FINISHED;
                } catch (IOException ioe) {
                    store.state = Playlist.Store.State.FAILED;
                    // Rethrown after marking the store FAILED so the outer catch sends the flow to
                    // ERROR_SAVING.
                    throw ioe;
                } finally {
                    // An IOException from flush or close also ends in ERROR_SAVING, even when the
                    // state is already FINISHED. The stream is closed even when flush fails.
                    if (stream != null) {
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }
                // Reached only when the write, flush and close all succeed; the return below skips
                // the error path.
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED_ACTION);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.Store.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service runs onDestroy, which cancels a pending or running expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
