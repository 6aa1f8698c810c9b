/*
 * Owns one MediaPlayer and the current Playlist, and drives them from start-command actions: PLAY
 * picks or resumes a track, PAUSE, STOP, PREV and NEXT move the player, and completion advances
 * through the list. prepare resolves each track's source and opens it, and prepareAsync hands
 * control to onPrepared, which starts playback, or onError, which stops and reports. setState
 * mirrors every state into the playlist and a local broadcast, so screens follow the player
 * without binding. The service binds AudioCacheService for cached paths and keeps a static
 * instance, so the playlist manager's worker can announce loaded lists that finish a pending
 * autoplay.
 */
package com.jalnobex.msaddiq;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: a bundled asset from the playlist's asset folder, a track the
 * audio cache holds from its file, anything else streamed from its URL. Each change of state, track
 * or position is broadcast locally under the com.example.audioapp names the playlist screen reads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Playing and Paused mean a prepared player, where position and duration are valid; Preparing
     * means prepareAsync has not finished yet.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    static final String ACTION_START = "com.example.audioapp.audio.action.START";
    static final String ACTION_PLAY = "com.example.audioapp.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.example.audioapp.audio.action.PAUSE";
    static final String ACTION_STOP = "com.example.audioapp.audio.action.STOP";
    static final String ACTION_PREV = "com.example.audioapp.audio.action.PREV";
    static final String ACTION_NEXT = "com.example.audioapp.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.example.audioapp.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.example.audioapp.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.audioapp.extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = "com.example.audioapp.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.example.audioapp.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.example.audioapp.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.example.audioapp.broadcast.ERROR";

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * Milliseconds that onPrepared seeks to when resume is enabled; 0 or less starts the track at
     * the beginning.
     */
    int resumePosition;
    private boolean resumeEnabled;
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * Created by the first prepare and reused through reset for every later track; released in
     * onDestroy.
     */
    MediaPlayer player;
    /**
     * The track the player holds, and whether it comes from its URL.
     */
    private AudioItem track;
    private boolean streaming;
    /**
     * Set when the binding connects, which happens some time after onCreate; until then prepare
     * treats every track as uncached and streams it.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * An autoplay waiting for its list to be loaded: the list's id and the track to play.
     */
    private String pendingPlaylistId;
    private int pendingTrack;
    /**
     * Registered only while an autoplay waits for a manager's PLAYLIST_LOADED broadcast. At most
     * one exists, and it is unregistered when the pending track plays or the service is destroyed.
     */
    private BroadcastReceiver playlistReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Runs on the main thread once the bindService call made in onCreate connects.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
        }
    };

    /**
     * The playlist manager calls these from its worker thread when it has loaded or expanded a
     * list. Like its PLAYLIST_LOADED broadcast, they let a waiting autoplay play; whichever comes
     * first does it, and a list nothing waits for is ignored.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        postPlaylistReady(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        postPlaylistReady(playlist);
    }

    private static void postPlaylistReady(final Playlist playlist) {
        // Posted to the main looper because the manager calls from its worker thread, while this
        // service's state is otherwise changed on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If no service is running when the post runs, the list is dropped.
                if (instance != null) instance.onPlaylistReady(playlist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts AudioCacheService if it is not running; cacheService stays null
        // until onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so a newer instance already created is not
        // erased.
        if (instance == this) instance = null;
        if (playlistReceiver != null) broadcastManager.unregisterReceiver(playlistReceiver);
        if (player != null) player.release();
        player = null;
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // -1 is an invalid index, which play treats as "the current track".
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A play for another list, or with no list held, waits for that list to load; a play
            // without a list id acts on the list already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing player is paused; a pause while Stopped or Paused does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                // pause is offered while preparing so that a slow start can be stopped
                stop();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // When the list cannot move, the call returns false and the current track goes on.
            if (playlist != null && playlist.movePrevious()) prepare();
        } else if (ACTION_NEXT.equals(action)) {
            // A user's skip moves with MANUAL; only onCompletion moves with AUTOMATIC.
            if (playlist != null && playlist.moveNext(Playlist.Trigger.MANUAL)) prepare();
        }
        // If the process is killed, the service is not recreated until a new start command
        // arrives, so playback does not restart by itself.
        return START_NOT_STICKY;
    }

    /**
     * Fires the list's load intent and plays the track once the manager says the list is loaded.
     */
    private void waitForPlaylist(String playlistId, int index, String managerPrefix, PendingIntent loadIntent) {
        // A later PLAY for another list overwrites the pending id and track, so only the newest
        // autoplay waits.
        pendingPlaylistId = playlistId;
        pendingTrack = index;
        // The receiver is registered only once, and a later wait reuses it even with another
        // prefix. With no prefix, only the manager's static callbacks can end the wait.
        if (playlistReceiver == null && managerPrefix != null) {
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast carries no list, so the manager's current list is read and
                    // then checked against the pending id.
                    onPlaylistReady(Audio472699_PlaylistManager.getCurrentPlaylist());
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        if (loadIntent != null) {
            try {
                // A cancelled load intent clears the pending id, so no later load of that list
                // plays the track.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }

    private void onPlaylistReady(Playlist loaded) {
        // Ignored unless a wait is pending for this list's id and the pending index is valid in
        // it; anything else leaves the wait as it was.
        if (pendingPlaylistId == null || loaded == null || !pendingPlaylistId.equals(loaded.id)
                || !loaded.isValidIndex(pendingTrack)) {
            return;
        }
        // Cleared first, so whichever of the broadcast and the static callback arrives second
        // finds nothing pending and does nothing.
        pendingPlaylistId = null;
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        setPlaylist(loaded);
        play(pendingTrack);
    }

    /**
     * Plays the track at index, or the current track for an invalid index (the first in play order
     * when there is none). The track the player holds resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null) return;
        // Index 3 in a list holding it selects track 3. An invalid index keeps the current track,
        // and with none set, moveNext picks the first track in play order or play gives up.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1 && !playlist.moveNext(Playlist.Trigger.MANUAL)) {
            return;
        }
        // The same track is already held and the player is not stopped: Paused resumes from its
        // position, while Playing and Preparing are left alone rather than restarted.
        if (state != State.Stopped && AudioItem.isSameItem(track, playlist.getCurrentItem())) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        prepare();
    }

    /**
     * Loads the playlist's current track into the player and prepares it; onPrepared starts it.
     */
    private void prepare() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) return;
        // Compared by type and uri only, so re-preparing the same track, such as after a stop and
        // a play, sends no track-changed broadcast.
        boolean changed = !AudioItem.isSameItem(track, item);
        track = item;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns the player to idle, which setDataSource needs whether the player was
        // playing, prepared or in error.
        player.reset();
        streaming = false;
        if (changed) send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.example.audioapp.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            // The asset check below comes first, so bundled tracks ignore the cache. A cached uri
            // whose file has gone falls through to streaming, because the exists check fails.
            String path = cacheService != null && cacheService.isCached(item.uri)
                    ? cacheService.getFilePath(item.uri) : null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are opened under the playlist's folder when it has one: folder "music"
                // and uri "a.mp3" give "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (path != null && new File(path).exists()) {
                player.setDataSource(path);
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // prepareAsync returns at once and playback begins in onPrepared; an IOException while
            // opening the source stops the player and reports through fail.
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        if (player != null) player.reset();
        streaming = false;
        // Stopped is broadcast only on a real change, so repeated stops send nothing.
        if (state != State.Stopped) setState(State.Stopped);
    }

    /**
     * The track cannot be played: the player stops, then the error goes out, so the screen's
     * Stopped handling does not blank the message.
     */
    private void fail() {
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra("com.example.audioapp.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek comes before start, so playback begins at the saved position.
        if (resumeEnabled && resumePosition > 0) mp.seekTo(resumePosition);
        mp.start();
        setState(State.Playing);
    }

    /**
     * At the end of a track the list moves on as its repeat mode says; past the last track with
     * repeat off the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The list's repeat mode decides whether moveNext succeeds past the last track; when it
        // returns false the player stops.
        if (playlist != null && playlist.moveNext(Playlist.Trigger.AUTOMATIC)) {
            prepare();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // The playlist keeps a copy of the state, so code that holds only the list can read it.
        if (playlist != null) playlist.playerState = newState;
        send(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra("com.example.audioapp.extra.STATE", newState.name()));
    }

    private void send(Intent intent) {
        // With this category on every broadcast, only filters that list CATEGORY_DEFAULT receive
        // them, as the filter in waitForPlaylist does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    /**
     * -1 until a track is prepared.
     */
    public int getCurrentPosition() {
        // The position is in milliseconds; it is -1 while stopped or preparing, when the player
        // has no valid position.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the player holds a track from its URL rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The title of the track the player holds, or its uri when it has none.
     */
    public String getNowPlayingText() {
        if (track == null) return "";
        // An empty title also falls back: title "" and uri "a.mp3" give "a.mp3".
        return track.title != null && track.title.length() > 0 ? track.title : track.uri;
    }

    public void seekTo(int position) {
        // Ignored while stopped or preparing; otherwise the new position is broadcast so screens
        // can follow it.
        if (!isPrepared()) return;
        player.seekTo(position);
        send(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra("com.example.audioapp.extra.SEEK_POSITION", position));
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, OFF and SEQUENTIAL are reported, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
