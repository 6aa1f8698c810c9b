package com.jalnobex.msaddiq;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener of each control button wired in onCreate, and the adapter's
 * track click and context-menu listener, so taps on rows arrive in onTrackClick and long presses
 * in onTrackContextMenu.
 */
public class Audio472699 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Name given both to the playlist built from resources in onCreate and to the temporary
     * playlist that expandPlaylist hands to the manager.
     */
    private static final String PLAYLIST_NAME = "Audio472699/playlist_902099_367906_472699";
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Null until built from resources or delivered by the playlist manager; it may later be
     * replaced by the player service's own copy when both hold the same list, so lists are
     * compared with isSameList rather than by identity.
     */
    private Playlist playlist;
    /**
     * Set when the player connection comes up and set to null only in onDestroy, so after onStop
     * it can still hold the last bound service.
     */
    private AudioService audioService;
    /**
     * bindPending is set when a player bind is requested and cleared only in onStop, which keeps
     * onStart from binding twice; cacheBound is set from bindService's return value, that is, as
     * soon as a bind is requested.
     */
    private boolean playerBound, bindPending, cacheBound;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags gate both the entries offered in onTrackContextMenu and their handling in
     * onContextItemSelected; shareMenuVisible decides whether the toolbar share action is kept or
     * removed.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = true, shareMenuVisible = true;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Bundle key under which pendingItem is saved, so onCreate knows that a track-info fetch was
     * underway when the activity was recreated.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * The running track-info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; onPrepareDialog reads it for dialog 3 and the fetch
     * callbacks clear it.
     */
    AudioItem pendingItem;
    /**
     * Texts shown by the track-info dialog: showTrackInfo fills them, onPrepareDialog displays
     * them, and they survive recreation through the saved bundle.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackDescription, trackShoutcast;
    /**
     * Last text put into the track title, kept even when the view is missing so it can be saved
     * and compared with the no_track string.
     */
    private String statusText;
    /**
     * Compared with an item's uri by isNewHtml to choose between fetching live-stream statistics
     * and showing empty ones; it is only ever restored from the saved bundle.
     */
    volatile String lastHtml;
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; onCreate uses it to
     * load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Vertical scroll offset of the info dialog's ScrollView, taken in onSaveInstanceState and
     * reapplied in onPrepareDialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Created with the activity on the main thread; it moves fetch results from callbacks onto
     * that thread before dialogs are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    private int toolbarColor;
    /**
     * Tints for the controls: primary for play, pause, prev, next, times and title and for active
     * modes, secondary for inactive shuffle and repeat. applyToolbarTheme replaces both.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    /**
     * Position of this class in the activity_000_classes array, or -1 when absent; both share
     * actions use it to get a fallback title.
     */
    int activityIndex = -1;
    /**
     * One Toast is created on first use and reused, with its text replaced on each showToast call.
     */
    private Toast toast = null;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is handled once,
     * by whichever of the player connection or refreshPlaylistView first finds both playlist and
     * service, and then reset to -1 whether or not it was played.
     */
    private int autoPlayTrack = -1;
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private MenuItem refreshItem;
    /**
     * When true, track 0 is played once both playlist and service are ready; onCreate sets it
     * false and each handler clears it after use.
     */
    private boolean refreshPending;
    /**
     * progressStarted records a refresh spinner requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it; needRefreshAction decides whether that item is kept. Both
     * are saved across recreation.
     */
    private boolean progressStarted, needRefreshAction;
    /**
     * True when the playlist comes from the playlist manager; it makes onStop save the list and
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedForConfig;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track waiting for a permission answer
     * that arrives in a later callback; both are -1 when nothing waits.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * On connect it points the cache service at the shared cache file, asks a loader to merge this
     * activity's own cache file into it, then starts the sync task that reconciles row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                // When the service already holds a map for a different, named file, that map is
                // stored and a save requested before switching, so its records are kept. With a
                // map but no file name switchToFile gets true, and with no map at all it gets
                // false.
                if (cacheService.currentMap != null) {
                    if (!filename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
                            AudioCacheService.putCache(cacheService.currentFilename, cacheService.currentMap);
                            cacheService.requestSave(cacheService.currentFilename);
                            cacheService.switchToFile(filename, false);
                        } else {
                            cacheService.switchToFile(filename, true);
                        }
                    }
                } else {
                    cacheService.switchToFile(filename, false);
                }
            }
            String ownFilename = "Audio472699_cache.dat";
            // The own file is merged only when the service has not marked it as not found and it
            // is not already the current file; the loader gets the merge-and-delete flag.
            if (ownFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, ownFilename) && !ownFilename.equals(cacheService.currentFilename)) {
                Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.jalnobex.msaddiq.extra.FILENAME", ownFilename);
                loadIntent.putExtra("com.jalnobex.msaddiq.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadIntent);
            }
            // The rows' cache records are reconciled with the files on disk and the player.
            syncTask = new PlaylistSyncTask();
            // The task reads the activity's playlist and services from its background thread, so
            // it is handed the activity itself.
            syncTask.activity = Audio472699.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and the session are dropped; cacheService keeps its last value.
            cacheBound = false;
            cacheSession = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service arrives through the binder's reference; the null checks below allow for
            // get() returning none.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;
            // The controls are redrawn from the service's state first, before this activity's
            // playlist is reconciled with the service's.
            updatePlaybackUi();
            if (audioService != null) {
                if (isServiceOnThisPlaylist()) {
                    // A paused service that plays this list makes the current-time text blink at
                    // once.
                    if (audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.size() == 0) {
                        // service has no list yet - set it to our list
                        audioService.setPlaylist(playlist);
                        // Clearing the resume position and disabling resume matches what playTrack
                        // does when it hands a list to the service.
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                    } else {
                        // service has the same list - use the service's copy
                        if (playlist.isSameList(p)) {
                            // Adopting the service's copy makes the current index and row states
                            // follow the service; the adapter is repointed so it draws that same
                            // object.
                            playlist = p;
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(p);
                        }
                    }
                    // A track asked for by the launch intent wins over refreshPending, and both
                    // are one-shot. Launched with AutoPlayTrack 2, index 2 plays and autoPlayTrack
                    // becomes -1, so a later reconnect does not play it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // The icons follow the saved preferences, which override the modes stored in either
            // playlist.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; because bindPending stays set, onStop still unbinds.
            playerBound = false;
        }
    };

    /**
     * Moves the seek bar and time once a second while playing. It reposts itself only while
     * isPlaying holds, so a pause or stop ends the loop until updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio472699.this.audioService == null) return;
            if (Audio472699.this.seekBar == null) return;
            int position = Audio472699.this.audioService.getCurrentPosition();
            // A position of -1 means the service has none; the bar is given -1 as it stands while
            // the text shows 0:00.
            if (position != -1) {
                Audio472699.this.seekBar.setProgress(position);
                Audio472699.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
                Audio472699.this.seekBar.setProgress(position);
                Audio472699.this.setCurrentTimeText("0:00");
            }
            if (Audio472699.this.audioService.isPlaying()) {
                Audio472699.this.seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the analytics event name from the activity type, giving audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Joins the title with album, artist and year in parentheses, skipping empty ones, then
     * appends the uri for web links. Title Intro with artist Band alone gives Intro (Band); with
     * album Live as well, Intro (Live, Band). Without a title the uri alone is used. The result
     * always passes through the listening_to format, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumTitle = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbumTitle || hasArtist || hasYear) {
                    s = title + " (";
                    if (hasAlbumTitle) {
                        s += albumTitle;
                        if (hasArtist) s += ", " + artist;
                        if (hasYear) s += ", " + year;
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) s += ", " + year;
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = title;
                }
                if (item.hasWebLink()) {
                    if (s.length() > 0) s += " ";
                    s += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Continues a set-as-sound request once settings may be written. The type doubles as the
     * permission request code, so onRequestPermissionsResult maps the answer back to ringtone,
     * notification or alarm, and pendingTrackIndex supplies the track. With permission already
     * granted the sound is set at once and the pending values cleared.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request is made only after
            // the user confirms the explanation; otherwise it is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio472699.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel, and any other button, drop the pending request so
                                    // that no later answer can act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types outside 1 to 3 set nothing, yet the pending values are still cleared.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its max-age extra. onCreate passes 0 when an info dialog or fetch is being restored. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.jalnobex.msaddiq.Audio472699.PlaylistManager.action.LOAD",
                null, this, Audio472699_PlaylistManager.class);
        loadIntent.putExtra("com.jalnobex.msaddiq.PlaylistManager.extra.FILENAME", "Audio472699_playlist.json");
        loadIntent.putExtra("com.jalnobex.msaddiq.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Can be called from fetch callbacks, so after clearing the task and pending item it posts the
     * UI work to the main-thread handler: the progress dialog is removed, the info fields filled
     * and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (Audio472699.this.handler != null) {
            Audio472699.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio472699.this.removeDialog(3);
                    String s2 = "";
                    // metadata is null for local files and empty for URLs without metadata
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        Audio472699.this.trackTitle = item.title;
                    } else {
                        // With metadata, the title gains two line breaks and the stream title, so
                        // Radio becomes Radio, a blank line, then Morning Show. The stats block
                        // opens with online when status is non-zero and offline when it is 0.
                        String line = System.getProperty("line.separator");
                        int shoutcastStatus = metadata.status;
                        Audio472699.this.trackTitle =
                                metadata.getTitle().length() > 0 ?
                                        item.title + line + line + metadata.getTitle()
                                        : item.title;
                        s2 = getString(shoutcastStatus != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + line +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    Audio472699.this.trackShoutcast = s2;
                    // Artist, album and year are emptied so onPrepareDialog hides their sections;
                    // only title, stream stats and description appear.
                    Audio472699.this.trackArtist = "";
                    Audio472699.this.trackAlbum = "";
                    Audio472699.this.trackYear = "";
                    Audio472699.this.trackDescription = item.description;
                    // A new info dialog opens at its top.
                    Audio472699.this.trackInfoScrollY = 0;
                    Audio472699.this.showingTrackInfo = true;
                    Audio472699.this.showDialog(2);
                    Audio472699.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The live stream's statistics arrived.
     */
    static void showStreamStats(Audio472699 activity, AudioItem item, TrackMetadata metadata) {
        // The metadata must be a StreamMetadata at run time, or the cast throws
        // ClassCastException.
        activity.showTrackInfo(item, (StreamMetadata) metadata);
    }

    /**
     * Drops the finished fetch, as showTrackInfo does first.
     */
    static void clearTrackInfoFetch(Audio472699 activity) {
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    /**
     * The info dialog opens scrolled to its top.
     */
    static void resetTrackInfoScroll(Audio472699 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog of an earlier request is dropped, so this one is built afresh, at its top.
     */
    static void removeTrackInfoDialog(Audio472699 activity) {
        activity.removeDialog(2);
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
     * shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle_indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle_indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, redraws the icon,
     * stores the mode name under PLAYLIST_MODE and shows the toast when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // shuffle mode is in two places: playlist and service playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the activity's list at once; turning it off only
                // changes the mode field.
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            boolean newOrder = false;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse our shuffled order if it fits the service's list
                if (playlist != null && playlist.order != null
                        && (p.items == null || p.items.size() == 0
                        || playlist.order.size() == p.items.size())) {
                    // With our order at 10 entries and the service list at 10 items, the order is
                    // copied into a new list, so later changes to one list's order do not reach
                    // the other. With 10 against 12, the service list shuffles itself.
                    newOrder = true;
                    p.order = new ArrayList<>(playlist.order);
                }
                if (!newOrder) p.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // save to shared prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes on this thread before returning, so the getSaved methods see the
                // new mode right away.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * OFF uses the repeat drawable with the secondary tint; ONE_TRACK uses the repeat-one drawable
     * and ALL_TRACKS the repeat drawable, both with the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service takes the mode through its setter and the activity's playlist through its field;
     * the mode name is stored under REPEAT_MODE, which getSavedRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        // save to shared prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers the back key and touches outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing on this activity's list, and play shows otherwise,
     * so exactly one of the two is visible after each call. Each button is looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean pauseVisible = isPlaying && isServiceOnThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string other than lastHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise it tests the file at
     * the service's path for that name.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Records the pending request, explains why, then opens the system screen where the user lets
     * this package write settings. That screen returns with request code 50 to onActivityResult,
     * which carries the request on to requestStoragePermission.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M there is no runtime check for writing settings, so writing
        // counts as allowed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Choosing Ringtone for track 4 without the grant calls requestWriteSettings(1, 4). Back
        // from the settings screen with the grant given, requestStoragePermission(1, 4) runs, and
        // once storage is granted, setAsSound(4, TYPE_RINGTONE) runs.
        if (requestCode == 50) {
            // if write settings is still not allowed, clear pending request
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reports no phone only when a TelephonyManager exists and gives PHONE_TYPE_NONE; without the
     * manager it answers true.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        }
        return true;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied: the toolbar theme's text color is used, and without
     * that theme primaryColor keeps its value. The secondary color is derived from the primary
     * through the toolbar theme, or equals it when there is no theme. Shuffle and repeat get the
     * secondary tint here; their update methods apply the primary tint to active modes when
     * called.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playIndicator = (ImageView)findViewById(R.id.play);
        if (playIndicator != null) playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
        if (pauseIndicator != null) pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(primaryColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(primaryColor);
        ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
        if (prevIndicator != null) prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIndicator = (ImageView)findViewById(R.id.next);
        if (nextIndicator != null) nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(primaryColor);
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any code using the same file
     * name shares these values. The list position goes instead into getPreferences, which is
     * private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.audioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException for a stored
     * name outside the enum. The fallbacks below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        // read from shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf and fallback rules as
     * the repeat mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // read from shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved. The view is
     * looked up once and cached until onStop or playTrack clears it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intent_action = intent.getAction();
            if (!"com.example.audioapp.SetRingtoneService.RINGTONE_SET".equals(intent_action)) {
                "com.example.audioapp.SetRingtoneService.ERROR".equals(intent_action);
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. When the service plays this
     * list, the bar is enabled, and if the player is prepared its range, position and times are
     * set and the updater is posted while playing. Otherwise every control falls back to the
     * no-track state and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playbackIsSetUp = false;
            if (audioService != null) {
                if (isServiceOnThisPlaylist()) playbackIsSetUp = true;
            }
            if (playbackIsSetUp) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // status is recorded or the status is no_track, so an error message set by the
                    // receiver stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) setTotalTimeText(TimeFormatter.format(duration));
                    else setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only when the service still plays this list; the time text
                // follows any user drag while a service is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceOnThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn so that none still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reconciles each row's cache record with storage and with what the player is doing, on a
     * background thread. It returns whether any record changed, and onPostExecute then redraws the
     * list unless the task was cancelled.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Audio472699 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheDirChanged = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage also counts as available, since only the existence of files is
                // checked.
                boolean ext_storage_available = (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean download_all = DownloadPolicy.isDownloadAll();
                if (activity.audioService != null) {
                    // When the service plays another list, item_playing is false, which keeps the
                    // playing-state branch below from running whatever same_file gives.
                    boolean item_playing = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem cur_item;
                    if (item_playing) {
                        cur_item = activity.audioService.getCurrentItem();
                    } else {
                        cur_item = AudioItem.empty();
                    }
                    int num_tracks = activity.playlist.size();
                    for (int i = 0; i < num_tracks && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String link = track.uri;
                            // compare by normalized file name
                            boolean same_file = cur_item != null
                                    && track.uri != null
                                    && cur_item.uri != null
                                    && AudioItem.normalizeName(track.uri).equalsIgnoreCase(AudioItem.normalizeName(cur_item.uri));
                            if (activity.cacheService.hasItem(link)) {
                                CacheItem cache_item = activity.cacheService.getItem(link);
                                // if item on external memory, check that file exists
                                if (cache_item.external) {
                                    if (!(ext_storage_available && activity.isCachedFileOnDisk(cache_item.fileName))) {
                                        activity.cacheService.setExternal(link, false);
                                        cacheDirChanged = true;
                                    }
                                } else if (cache_item.status == CacheItem.Status.DOWNLOADED) {
                                    if (ext_storage_available && activity.isCachedFileOnDisk(cache_item.fileName)) {
                                        activity.cacheService.setExternal(link, true);
                                    } else {
                                        activity.cacheService.setStatus(link, CacheItem.Status.NONE);
                                    }
                                    cacheDirChanged = true;
                                }
                                CacheItem.Status status = cache_item.status;
                                // Under the download-all policy, a QUEUED remote, non-live track
                                // is queued again. Otherwise a row still marked PLAYING or
                                // STREAMING that the service is not playing is set to STOPPED: if
                                // an earlier session left track 3 PLAYING while the service now
                                // plays track 5, track 3 becomes STOPPED.
                                if (download_all && status == CacheItem.Status.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!item_playing || !same_file)) {
                                    activity.cacheService.setStatus(link, CacheItem.Status.STOPPED);
                                    cacheDirChanged = true;
                                }
                            }
                            // The row the service is on takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state its record is
                            // left as it is.
                            if (item_playing && same_file) {
                                CacheItem.Status item_status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        item_status = CacheItem.Status.STREAMING;
                                    } else {
                                        item_status = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    item_status = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setStatus(link, item_status);
                                cacheDirChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the storage checks run; rows whose records already
                    // match storage are skipped by continue, so they leave cacheDirChanged
                    // unchanged.
                    int num_tracks = activity.playlist.size();
                    for (int i = 0; i < num_tracks && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String link = track.uri;
                            if (activity.cacheService.hasItem(link)) {
                                CacheItem cache_item = activity.cacheService.getItem(link);
                                if (cache_item.external) {
                                    if (ext_storage_available && activity.isCachedFileOnDisk(cache_item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setExternal(link, false);
                                } else {
                                    if (cache_item.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (ext_storage_available && activity.isCachedFileOnDisk(cache_item.fileName)) {
                                        activity.cacheService.setExternal(link, true);
                                    } else {
                                        activity.cacheService.setStatus(link, CacheItem.Status.NONE);
                                    }
                                }
                                cacheDirChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // cacheService is null - no need to mark tracks
            }
            return cacheDirChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; a cancelled task changes nothing.
            Boolean cacheDirChanged = (Boolean)result;
            if (isCancelled() == false) {
                if (cacheDirChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this activity's list, so playback
     * from another screen leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intent_action = intent.getAction();
            if (isServiceOnThisPlaylist() == false) return;
            if ("com.example.audioapp.broadcast.STATE_CHANGED".equals(intent_action)) {
                String state_name = intent.getStringExtra("com.example.audioapp.extra.STATE");
                intent.getIntExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.State state = AudioService.State.valueOf(state_name);
                switch (state) {
                    // On stop the bar and time reset, and the title is blanked unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the pause button and the item's now-playing text before
                    // sound starts.
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.example.audioapp.broadcast.POSITION_CHANGED".equals(intent_action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.audioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent_action)) {
                String text = intent.getStringExtra("com.example.audioapp.extra.NOW_PLAYING_TEXT");
                String msg;
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and the title is not no_track, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    msg = getString(R.string.no_track);
                } else {
                    msg = text;
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTitleText(msg);
            } else if ("com.example.audioapp.broadcast.TRACK_CHANGED".equals(intent_action)) {
                // no action for track changes
            } else if ("com.example.audioapp.broadcast.ERROR".equals(intent_action)) {
                String msg = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service. When the service's playlist differs from the activity's,
     * newPlaylist's current index is set to the item the service is on. If the service's list is
     * not the same list as newPlaylist, the method returns without handing it over. Without a
     * service playlist, newPlaylist is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.touch();
                Playlist current = playlist;
                // Identity is the cheap case. Otherwise every listed field and the current index are
                // compared, so two separately loaded copies with the same content and current
                // track still count as the same.
                boolean is_same = (current == service_playlist);
                if (!is_same) {
                    // This test is false only when the activity has no playlist, which then never
                    // counts as the same.
                    if (current instanceof Playlist) {
                        is_same = (ObjectUtils.areEqual(service_playlist.loadMode, current.loadMode)
                                && ObjectUtils.areEqual(service_playlist.id, current.id)
                                && ObjectUtils.areEqual(service_playlist.title, current.title)
                                && ObjectUtils.areEqual(service_playlist.folder, current.folder)
                                && ObjectUtils.areEqual(service_playlist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.areEqual(service_playlist.flags, current.flags)
                                && ObjectUtils.areEqual(service_playlist.repeatMode, current.repeatMode)
                                && ObjectUtils.areEqual(service_playlist.tag, current.tag)
                                && ObjectUtils.areEqual(service_playlist.items, current.items)
                                && ObjectUtils.areEqual(service_playlist.order, current.order)
                                && service_playlist.getCurrentIndex() == current.getCurrentIndex());
                    } else {
                        is_same = false;
                    }
                }
                if (!is_same) {
                    if (!service_playlist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused, because isSameList held, when it still
                    // points at the service's current item. Otherwise newPlaylist is searched,
                    // first for an equal item, then for a case-insensitive uri match.
                    int match_index = service_playlist.getCurrentIndex();
                    if (match_index == -1 || !(AudioItem.isSameItem(service_playlist.getItem(match_index), audioService.getCurrentItem()))) {
                        // match item from service to playlist
                        match_index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int num_matches = newPlaylist.items.size();
                                for (int i = 0; i < num_matches; ++i) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        match_index = i;
                                        break;
                                    }
                                }
                            }
                            // Suppose the service plays an item with uri Track.MP3 and no new
                            // entry is equal to it. The entry at index 2 whose uri is track.mp3
                            // then matches, and index 2 becomes current.
                            if (match_index == -1) {
                                // items don't match, try to match by remote URI
                                String remote_uri = item.uri;
                                if (newPlaylist.items != null && remote_uri != null) {
                                    int num_matches = newPlaylist.items.size();
                                    for (int i = 0; i < num_matches; ++i) {
                                        AudioItem other = newPlaylist.items.get(i);
                                        if (remote_uri.equalsIgnoreCase(other.uri)) {
                                            match_index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When nothing matched, match_index stays -1 and newPlaylist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(match_index)) {
                        newPlaylist.setCurrentIndex(match_index);
                    }
                }
                // The player state is copied so the adopted list shows what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Every path that gets this far gives newPlaylist to the service and clears its resume
            // position.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Turns playlist manager broadcasts into the activity's playlist: loaded and expanded lists
     * are adopted with the saved modes, passed to the service and shown, and a list that cannot be
     * loaded is expanded from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intent_action = intent.getAction();
            boolean replace_service_playlist = true;
            if ("com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intent_action)) {
                // Decided before playlist is replaced: the service gets the new list only if it
                // exists and has no playlist or the same list as the old one, so playback of
                // another list is left alone. A true value therefore implies audioService is
                // non-null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    replace_service_playlist = false;
                }
                // The modes are read from preferences before the manager's playlist is adopted,
                // and they override whatever that playlist carries.
                Playlist.RepeatMode saved_repeat = getSavedRepeatMode();
                Playlist.ShuffleMode saved_shuffle = getSavedShuffleMode();
                Playlist saved = Audio472699_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    // repeat/shuffle modes come from the saved preferences
                    playlist.repeatMode = saved_repeat;
                    playlist.shuffleMode = saved_shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // save in internal file storage
                    savePlaylist();
                    if (replace_service_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isServiceOnThisPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent_action)) {
                // No saved list could be loaded, so the list is built by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intent_action)) {
                // The same adoption as for a loaded list but without a save here, since
                // expandPlaylist asks the manager to save after expanding. The refresh spinner is
                // hidden afterwards even when no playlist came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    replace_service_playlist = false;
                }
                Playlist.RepeatMode saved_repeat = getSavedRepeatMode();
                Playlist.ShuffleMode saved_shuffle = getSavedShuffleMode();
                Playlist saved = Audio472699_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    // repeat/shuffle modes come from the saved preferences
                    playlist.repeatMode = saved_repeat;
                    playlist.shuffleMode = saved_shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (replace_service_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshLoading();
            } else if ("com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intent_action)) {
            } else if ("com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.ERROR".equals(intent_action)) {
                // Only an expanding error has an effect here, hiding the refresh spinner; valueOf
                // throws for an unknown status name.
                String status_name = intent.getStringExtra("com.jalnobex.msaddiq.PlaylistManager.extra.STATUS");
                if (status_name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_name);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshLoading();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, scrolls to the saved
     * top row, then handles a pending autoplay. A track is started only when the service is
     * stopped or paused on another list, so playback already running, or paused on this list, is
     * left alone; autoPlayTrack is reset either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // restore list position from preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending it returns before refreshPending is cleared.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Sets up the controls and the list, restores saved state, reads the autoplay request, then
     * obtains the playlist; service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set up UI
        setToolbarTitle(R.string.Audio472699_activity_title);
        // view stub for music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set on the inflated layout's root instead of giving it the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler, since later methods use recyclerView without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get this activity's index in the activity class list
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = getClass().getName();
            String activityClassPrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, n = activityClasses.length; i < n; ++i) {
                if (currentClassName.equals(activityClassPrefix + activityClasses[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean replacedUi = false;
        // Restores the info dialog texts, status and refresh flags; a saved pendingItem means a
        // fetch was underway, which replacedUi records.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) replacedUi = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // check intent
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The default of -1 means no autoplay.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // get/create playlist
        refreshPending = false;
        // While the manager is already loading or expanding no new request is made; its broadcast
        // delivers the list.
        if (Audio472699_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this);
            // An expandable list is fetched through the manager and keeps the refresh menu item; a
            // restored info dialog or fetch passes a max age of 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || replacedUi) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L); // 1 day
                }
            } else {
                // build playlist from resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // The four arrays are read in parallel by index: entry i of files, titles,
                // descriptions and types describes track i.
                builder.name = PLAYLIST_NAME;
                builder.origin = Playlist.Builder.Origin.RESOURCES;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio472699_track_files);
                String[] titles = resources.getStringArray(R.array.Audio472699_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio472699_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio472699_track_types);
                builder.setTracks(files, titles, descriptions, types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityClassName = getClass().getName(); // class of container activity
                playlist = builder.build();
                // The service is not bound yet, so any autoplay waits for the player connection.
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags come from the bundle, and only a fresh start recomputes
            // them; a running expansion shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }
            if (Audio472699_PlaylistManager.isExpanding(this)) showRefreshLoading();
        }

        // stream volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // set up toolbar colors
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472699_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 leaves the control panel's background as it is; the tints are applied again
     * in any case, with a color of -1 again meaning the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout control_panel = (LinearLayout)findViewById(R.id.music_controls);
            if (control_panel != null)
                control_panel.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(color);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is shown; otherwise
     * no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) { // save scroll position
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStarted);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs before each showing of a managed dialog: dialog 2 fills its sections from the track
     * fields, and dialog 3, the progress dialog, starts the track-info fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // trackInfoView comes from onCreateDialog, which runs before the first prepare.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View h = trackInfoView.findViewById(R.id.artist_heading);
                    View h_hr = trackInfoView.findViewById(R.id.artist_line);
                    TextView a = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // A section's heading, rule and text are shown together when its field is
                    // non-empty and hidden together otherwise; album, year, stream stats and
                    // description repeat this pattern.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (h_hr != null) h_hr.setVisibility(View.VISIBLE);
                        if (a != null) {
                            a.setText(trackArtist);
                            a.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (h_hr != null) h_hr.setVisibility(View.GONE);
                        if (a != null) a.setVisibility(View.GONE);
                    }
                    h = trackInfoView.findViewById(R.id.album_heading);
                    h_hr = trackInfoView.findViewById(R.id.album_line);
                    a = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (h_hr != null) h_hr.setVisibility(View.VISIBLE);
                        if (a != null) {
                            a.setText(trackAlbum);
                            a.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (h_hr != null) h_hr.setVisibility(View.GONE);
                        if (a != null) a.setVisibility(View.GONE);
                    }
                    h = trackInfoView.findViewById(R.id.year_heading);
                    h_hr = trackInfoView.findViewById(R.id.year_line);
                    a = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (h_hr != null) h_hr.setVisibility(View.VISIBLE);
                        if (a != null) {
                            a.setText(trackYear);
                            a.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (h_hr != null) h_hr.setVisibility(View.GONE);
                        if (a != null) a.setVisibility(View.GONE);
                    }
                    h = trackInfoView.findViewById(R.id.shoutcast_heading);
                    h_hr = trackInfoView.findViewById(R.id.shoutcast_line);
                    a = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (h_hr != null) h_hr.setVisibility(View.VISIBLE);
                        if (a != null) {
                            a.setText(trackShoutcast);
                            a.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (h_hr != null) h_hr.setVisibility(View.GONE);
                        if (a != null) a.setVisibility(View.GONE);
                    }
                    h = trackInfoView.findViewById(R.id.description_heading);
                    h_hr = trackInfoView.findViewById(R.id.description_line);
                    a = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (h_hr != null) h_hr.setVisibility(View.VISIBLE);
                        if (a != null) {
                            a.setText(trackDescription);
                            a.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, after layout, and only
                            // when there is a description.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (h_hr != null) h_hr.setVisibility(View.GONE);
                        if (a != null) a.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch statistics only when their uri differs from lastHtml and
                    // otherwise show the info with empty metadata. Other items fetch their tags,
                    // from the asset file for assets and over the item's uri for the rest.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(item,
                                    new StreamStatsListener(this, item), new TrackInfoTask.Callback() {
                                        @Override
                                        public void onResult(AudioItem item, StreamMetadata metadata) {
                                            showTrackInfo(item, metadata);
                                        }

                                        // onError may run off the main thread, so showing the
                                        // info from the item alone is posted.
                                        @Override
                                        public void onError(AudioItem item, Exception e) {
                                            pendingItem = null;
                                            if (handler != null) {
                                                handler.post(new ShowItemTrackInfo(Audio472699.this, item));
                                            }
                                        }

                                        @Override
                                        public void onCanceled(AudioItem item) {
                                            pendingItem = null;
                                            removeDialog(3);
                                        }
                                    });
                            trackInfoTask = fetchTask;
                            fetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoTask.Callback task_callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onResult(AudioItem item, StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(AudioItem item, Exception e) {
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoError(Audio472699.this));
                                }
                            }

                            @Override
                            public void onCanceled(AudioItem item) {
                                pendingItem = null;
                                removeDialog(3);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask metadata_task = new AssetMetadataTask(item,
                                    new ShowFetchedTrackInfo(this, item), task_callback);
                            trackInfoTask = metadata_task;
                            try {
                                String name = item.uri;
                                // The asset path joins playlist folder and uri, so folder audio
                                // and uri a.mp3 give audio/a.mp3; a null or empty folder leaves
                                // the uri alone.
                                String folder = playlist.folder;
                                String path = (folder != null && !"".equals(folder)) ?
                                        (folder + "/" + name) : name;
                                // openFd throws IOException when the asset cannot be opened; the
                                // catch then clears the fetch and posts the removal of the
                                // progress dialog.
                                metadata_task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Audio472699.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            ItemInfoFetchTask http_task = new ItemInfoFetchTask(item,
                                    new ShowFetchedTrackInfo(this, item), task_callback);
                            trackInfoTask = http_task;
                            http_task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch; the removal is posted, so it runs
                    // after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Audio472699.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;

        }
    }

    /**
     * Dialog 2 is the info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; dialog 3 is an indeterminate progress dialog shown
     * while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(Audio472699.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                trackBuilder.setTitle(R.string.track_info_dialog_title);
                return trackBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancel both clear the flag, so state saving
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch runs: the fetch is cancelled with interruption
                        // allowed, the pending item dropped and the dialog removed, so the next
                        // showDialog(3) builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Services and receivers are released in onStop; here the fetch is cancelled and the service
     * reference dropped.
     */
    @Override
    protected void onDestroy() {
        // cancel background tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause.
        savePlaybackState();
        retainedForConfig = false;
    }

    /**
     * Writes the top fully visible row, the player state name and the current track into this
     * activity's preferences; refreshPlaylistView reads listIndex back. An empty list gives -1,
     * stored as 0. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no items in list
            if (topPosition == -1) topPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        // playerState must be non-null, as name() is called on it.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * For manager-backed lists the manager's last status picks the refresh: EXPANDED expands
     * again, SAVED loads the saved file, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio472699_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private boolean blinkOn = false;
    /**
     * Each run flips the current-time view between visible and invisible; how often it runs is up
     * to Blinker.
     */
    private Runnable timeBlink = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    };
    // blinks the current time while playback is paused
    private Blinker blinker = new Blinker(timeBlink);

    /**
     * Posts the blink task after the blinker's interval; the running flag keeps a second call from
     * posting it twice.
     */
    private void startBlink() {
        if (blinker != null) {
            Blinker activeBlinker = blinker;
            if (!activeBlinker.running) {
                activeBlinker.handler.postDelayed(activeBlinker.task, activeBlinker.interval);
                activeBlinker.running = true;
            }
        }
    }

    /**
     * Removes the pending blink and leaves the time visible; it acts only once the time view has
     * been found.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            Blinker activeBlinker = blinker;
            activeBlinker.handler.removeCallbacks(activeBlinker.task);
            activeBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the player and cache services where needed, registers the three local receivers, then
     * redraws the controls from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);

        // The bind uses the START action with player type 0, and bindPending stays set until
        // onStop.
        if (playerBound == false && bindPending == false) {
            bindPending = true;
            Intent bindIntent = new Intent("com.example.audioapp.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            // cacheBound becomes true as soon as the bind is requested, before the connection is
            // up.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // connect receivers
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.broadcast.STATE_CHANGED");
            filter.addAction("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.audioapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.audioapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.audioapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.audioapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalnobex.msaddiq.Audio472699.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves a manager-backed list unless the manager is busy saving or expanding. It then cancels
     * the sync task, unbinds both services, unregisters the receivers and drops cached views, so
     * they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // save list if it is expandable
        if (playlistExpandable) {
            if (Audio472699_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind still pending or whose service disconnected is unbound too.
        if (playerBound || bindPending) {
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshLoading();
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same list,
     * as isSameList judges it.
     */
    private boolean isServiceOnThisPlaylist() {
        if (audioService != null && playlist != null
                && playlist.isSameList(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    // methods for action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar with its icon when shareMenuVisible. The
        // refresh item is kept and cached only when needRefreshAction, so showRefreshLoading can
        // swap its action view, and a spinner requested earlier is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // cache action item for later use
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshLoading();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the menu entries that match the saved modes; any shuffle mode other than SEQUENTIAL
     * checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeSubmenuRoot = menu.findItem(R.id.shuffle_mode);
        if (modeSubmenuRoot != null) {
            SubMenu modeSubmenu = modeSubmenuRoot.getSubMenu();
            if (modeSubmenu != null) {
                int checkedId = R.id.shuffle_mode_on;
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                MenuItem item = modeSubmenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat_item = menu.findItem(R.id.repeat_mode);
        if (repeat_item != null) {
            SubMenu repeatSubMenu = repeat_item.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeat_mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true, while result false passes the item on to super. The shuffle items
     * set false even after changing the mode; the repeat items do so only when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.refresh:
                // The list position is saved before the list is expanded again.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio472699.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                // With a prepared service, the text is listening_to around its now-playing text,
                // unless that is empty or no_track, followed by the uri of a web link. Otherwise
                // it is built from the playlist's current item, and when still empty the activity
                // title is used.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    // text = listening to <audio segment title>
                    String itemText = audioService.getNowPlayingText();
                    if (itemText != null &&
                            itemText.length() > 0 && !itemText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, itemText);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.hasWebLink()) {
                        if (text.length() > 0) text += " ";
                        text += playing.uri;
                    }
                } else {
                    if (playlist != null) {
                        int track_num = playlist.getCurrentIndex();
                        if (track_num != -1) {
                            AudioItem current = playlist.getCurrentItem();
                            text = buildNowPlayingText(current);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * progressStarted stays true only when the refresh item does not exist yet, so
     * onCreateOptionsMenu shows the spinner once it does.
     */
    private void showRefreshLoading() {
        progressStarted = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStarted = false;
        }
    }

    /**
     * Clears the spinner and any request for one, so a later menu creation does not show it.
     */
    private void hideRefreshLoading() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressStarted = false;
    }

    /**
     * The manager takes the list to save from its static current playlist, so that is set before
     * the SAVE request is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.jalnobex.msaddiq.Audio472699.PlaylistManager.action.SAVE",
                null, this, Audio472699_PlaylistManager.class);
        saveIntent.putExtra("com.jalnobex.msaddiq.PlaylistManager.extra.FILENAME",
                "Audio472699_playlist.json");
        Audio472699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager, through an application-context intent, to rebuild the list from the
     * resource arrays and save it afterwards; the result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalnobex.msaddiq.Audio472699.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio472699_PlaylistManager.class);

        // temporary playlist carries the repeat/shuffle modes to the playlist manager
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = PLAYLIST_NAME;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName(); // class of container activity
        Playlist temp = builder.build();
        Audio472699_PlaylistManager.setCurrentPlaylist(temp);

        // The manager receives resource ids rather than the arrays themselves, plus the file name
        // to save to.
        intent.putExtra("com.jalnobex.msaddiq.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio472699_track_files);
        intent.putExtra("com.jalnobex.msaddiq.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio472699_track_titles);
        intent.putExtra("com.jalnobex.msaddiq.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio472699_track_descriptions);
        intent.putExtra("com.jalnobex.msaddiq.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio472699_track_types);
        intent.putExtra("com.jalnobex.msaddiq.PlaylistManager.extra.FILENAME",
                "Audio472699_playlist.json");
        intent.putExtra("com.jalnobex.msaddiq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshLoading();
    }

    /**
     * Play hands this activity's list to the service and plays its current index. Prev and next go
     * to the service only when it plays this list; otherwise they move this list's current index
     * and redraw the rows. The shuffle button toggles, and the repeat button cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.example.audioapp.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isServiceOnThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // move back one item in list
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // move list to next item
                        playlist.moveNext(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int trackNum) {
        // Negative indices from the adapter are ignored.
        if (trackNum < 0) return;
        playTrack(trackNum);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The view is looked up once and cached; without it the text is dropped, as in
     * setCurrentTimeText.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the track current, then looks it up through the adapter's playlist, which may be the
     * service's copy, and returns if it is missing, with the current index already changed.
     * Otherwise the list goes to the service and the PLAY action is started for that index.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) playlist.setCurrentIndex(trackNum);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) item = adapter.playlist.getItem(trackNum);
        if (item == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.example.audioapp.extra.TRACK_INDEX", trackNum);
            startService(playIntent);
            // The title view is dropped so the next title update looks it up again.
            titleView = null;
            // The play intent is also used to bind when the connection is not up yet.
            if (playerBound == false) {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the long-press menu for one track: the group id names the action and the item id
     * carries the track number, which onContextItemSelected reads back. An invalid index leaves
     * the menu empty.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackNum) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackNum)) {
                AudioItem item = playlist.getItem(trackNum);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackNum, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (item != null) {
                    addTrackActions(menu, trackNum, item);
                }
                // The ringtone entry needs both its flag and a phone radio; notification, alarm
                // and share need only their flags.
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, trackNum, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, trackNum, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, trackNum, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, trackNum, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Offers groups 11 to 19 by the track's cache and play state, as onContextItemSelected
     * handles them.
     */
    private void addTrackActions(ContextMenu menu, int trackNum, AudioItem item) {
        // Without a cache service the track counts as NONE, not cached and not pending, with no
        // progress.
        CacheItem.Status status = CacheItem.Status.NONE;
        boolean cached = false, pending = false;
        int progress = 0;
        if (cacheService != null) {
            CacheItem cacheItem = cacheService.getItem(item.uri);
            status = cacheItem.status;
            cached = cacheService.isCached(item.uri);
            pending = cacheService.isPending(item.uri);
            progress = cacheItem.progress;
        }
        boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        // current requires the service to hold this list with trackNum as its current index;
        // playlist is non-null here because the caller checked it.
        boolean current = audioService != null && playlist.isSameList(audioService.getPlaylist())
                && playlist.isCurrentIndex(trackNum);
        // Exactly one play-type entry is added: pause (16) while playing, play (15) while paused
        // and play (14) otherwise. Both 14 and 15 lead to playTrack.
        if (current && audioService.isPlaying()) {
            menu.add(16, trackNum, 0, R.string.audio_context_menu_pause);
        } else if (current && audioService.isPaused()) {
            menu.add(15, trackNum, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(14, trackNum, 0, R.string.audio_context_menu_play);
        }
        if (current && audioService.isPrepared()) {
            menu.add(17, trackNum, 0, R.string.audio_context_menu_stop);
        }
        // Rewind is offered for non-live tracks that are either current and prepared or have saved
        // progress.
        if (audioService != null && !item.type.isLiveStream()
                && ((current && audioService.isPrepared()) || progress > 0)) {
            menu.add(18, trackNum, 0, R.string.audio_context_menu_rewind);
        }
        // A record left QUEUED or DOWNLOADING by an earlier run is not pending: it can start again.
        if (item.isRemote() && !item.type.isLiveStream() && !cached && !pending) {
            menu.add(11, trackNum, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, trackNum, 0, R.string.audio_context_menu_download);
        }
        // Cancel is offered for any QUEUED or DOWNLOADING record even when it is not pending, and
        // delete for any cached file.
        if (downloading) {
            menu.add(13, trackNum, 0, R.string.audio_context_menu_cancel_download);
        }
        if (cached) {
            menu.add(19, trackNum, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Gives the display name for a RingtoneManager type; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Checks in turn that external storage is mounted writable, that a playlist and a valid item
     * exist, that the item is not a live stream and, for ringtones, that there is a phone; the
     * first failed check shows its toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(Audio472699.this, msg,
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            int msg = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(Audio472699.this, msg,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio472699.this, SetRingtoneService.class);
                            intent.putExtra("com.example.audioapp.SetRingtoneService.AUDIO_ITEM", item);
                            String audioDir = playlist.folder;
                            intent.putExtra("com.example.audioapp.SetRingtoneService.AUDIO_FOLDER", audioDir);
                            intent.putExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    int message = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Audio472699.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                int message = R.string.error_no_playlist;
                Toast.makeText(Audio472699.this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(Audio472699.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the track number set in onTrackContextMenu, and -1 means the item is not a
     * track entry. The group id picks the action, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNum = item.getItemId();
        if (trackNum != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackNum);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            // Showing dialog 3 makes onPrepareDialog start the fetch for this
                            // item.
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Setting a sound needs write-settings access first, then storage permission;
                    // the sound type, 1, 2 or 3, travels through both steps as the request code.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackNum);
                        } else {
                            requestWriteSettings(1, trackNum);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackNum);
                        } else {
                            requestWriteSettings(2, trackNum);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackNum);
                        } else {
                            requestWriteSettings(3, trackNum);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem share_item = playlist.getItem(trackNum);
                            if (share_item != null) {
                                // The text comes from buildNowPlayingText, with the activity title
                                // as its fallback.
                                String text = buildNowPlayingText(share_item);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                int message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Audio472699.this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int message = R.string.error_no_playlist;
                            Toast.makeText(Audio472699.this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackNum);
                        if (track != null) {
                            // Only remote, non-live tracks are downloaded: directly through the
                            // bound cache service, or through a DOWNLOAD intent with autoplay off
                            // when it is not bound.
                            boolean download = track.isRemote() && (track.type.isLiveStream() == false);
                            if (download) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(track.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.jalnobex.msaddiq.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalnobex.msaddiq.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.jalnobex.msaddiq.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackNum);
                        if (track != null) {
                            boolean download = track.isRemote() && (track.type.isLiveStream() == false);
                            if (download) {
                                // The play intent names track, player type, playlist id, manager
                                // prefix and title, and carries a PendingIntent that reloads the
                                // saved list. It is itself wrapped in a PendingIntent handed to
                                // the cache service with the download. Fresh request codes keep
                                // each PendingIntent apart from earlier matching ones, which flags
                                // of 0 would otherwise reuse with their old extras.
                                int requestCode = RequestCodes.next();
                                Playlist autoplayPlaylist = playlist;
                                String trackTitle = track.title;
                                Intent playIntent = new Intent(
                                        "com.example.audioapp.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.example.audioapp.extra.TRACK_INDEX", trackNum);
                                playIntent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
                                if (autoplayPlaylist != null) {
                                    playIntent.putExtra("com.example.audioapp.extra.PLAYLIST_ID", autoplayPlaylist.id);
                                }
                                playIntent.putExtra("com.example.audioapp.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio472699_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && trackTitle.isEmpty() == false) {
                                    playIntent.putExtra("com.example.audioapp.extra.TITLE", trackTitle);
                                }
                                // transfer load intent
                                Intent load_intent = Audio472699_PlaylistManager.createLoadIntent(this,
                                        "Audio472699_playlist.json");
                                PendingIntent load_pending = PendingIntent.getService(this,
                                        RequestCodes.next(), load_intent, 0);
                                playIntent.putExtra("com.example.audioapp.extra.PLAYLIST_LOAD_INTENT", load_pending);
                                PendingIntent download_intent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                // With no PendingIntent nothing is downloaded and an error toast
                                // is shown.
                                if (download_intent != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(track.uri, false, true, download_intent);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.jalnobex.msaddiq.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.jalnobex.msaddiq.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.jalnobex.msaddiq.extra.AUTOPLAY", true);
                                        intent.putExtra("com.jalnobex.msaddiq.extra.AUTOPLAY_INTENT",
                                                download_intent);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Audio472699.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audio = playlist.getItem(trackNum);
                        if (audio != null) {
                            AudioCacheService service = cacheService;
                            String uri = audio.uri;
                            // A cancel is sent only while the cache map still reports QUEUED or
                            // DOWNLOADING; FileDownloader receives the uri, the current time and
                            // the cache file name.
                            if (service.currentMap != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = service.currentMap.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.jalnobex.msaddiq.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.jalnobex.msaddiq.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.jalnobex.msaddiq.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.jalnobex.msaddiq.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackNum);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only if the track is still the service's current one on this
                // list, and resume is cleared first.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                    break;
                // Rewinding the current track seeks to 0 and clears its saved progress; for any
                // other track only the saved progress is cleared, which needs the cache service.
                // Rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean cache_modified = false;
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            cache_modified = true;
                            if (cacheService != null) {
                                String filename = playlist.getFileName(trackNum);
                                cacheService.setProgress(filename, 0);
                            }
                        } else {
                            if (cacheService != null) {
                                String filename = playlist.getFileName(trackNum);
                                cacheService.setProgress(filename, 0);
                                cache_modified = true;
                            }
                        }
                        if (cache_modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file directly, or through a DELETE intent to the cache
                    // service when it is not bound.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackNum);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.jalnobex.msaddiq.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalnobex.msaddiq.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request codes 1 to 3 are the sound types from requestStoragePermission, and a grant sets
     * that sound on pendingTrackIndex. An empty result or a denial sets nothing, and the pending
     * values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept across a configuration change.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
