/*
 * Robolectric tests of setting a track as ringtone, notification or alarm sound from a row's
 * context menu. select builds the menu item: its group chooses the sound type (1, 2 or 3 in these
 * tests) and its id chooses the track. The activity checks storage, telephony and permissions,
 * then hands the work to SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts are recorded
 * in broadcasts. setUp mounts shadow external storage with the public directories inside it, and
 * tests switch the write-settings app op and WRITE_EXTERNAL_STORAGE between steps to walk the
 * permission chain.
 */
package com.jalnobex.msaddiq;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final AppHost host = new AppHost();
    /**
     * Action names in arrival order; tests compare the whole list, so an unexpected extra
     * broadcast fails them.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public directories lie in the external storage MediaStore writes to.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void bundledTrackBecomesTheNotificationSound() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio472699 activity = host.launch();
        // Group 2, track 0: the bundled chime as notification sound; the test waits with
        // host.idle() before reading the result.
        select(activity, 2, 0);
        host.idle();

        // The default notification URI must point at a MediaStore row, from which the file path,
        // title and IS_NOTIFICATION flag are read.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = host.app.getContentResolver().query(sound, new String[]{
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            row.moveToFirst();
            // The copy must sit directly in the public Notifications directory and hold the same
            // bytes as the asset.
            File copy = new File(row.getString(0));
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                    copy.getParentFile());
            try (InputStream asset = host.app.getAssets().open(
                    "Audio472699/playlist_902099_367906_472699/chime.wav")) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
            assertEquals("Chime", row.getString(1));
            assertEquals(1, row.getInt(2));
        }
        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
    }

    @Test
    public void permissionChainAsksStepByStepAndACancelOrDenialClearsTheRequest() {
        // With the op IGNORED, choosing an alarm opens the dialog asking for write settings.
        setWriteSettings(AppOpsManager.MODE_IGNORED);
        Audio472699 activity = host.launch();
        ShadowActivity shadow = shadowOf(activity);

        // Cancelling the write-settings dialog drops the request: a later return sets nothing.
        select(activity, 3, 0);
        writeSettingsDialog().cancel();
        host.idle();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // A return with request code 50 after the op is allowed must ask for no storage
        // permission, since the cancel dropped the request.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadow.getLastRequestedPermission());

        // Accepted: settings screen, then the storage permission with the type as request code.
        setWriteSettings(AppOpsManager.MODE_IGNORED);
        select(activity, 3, 0);
        writeSettingsDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result is handed back only after the op is allowed, so the chain moves on to the
        // storage permission.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        // Denied: the request is cleared, so a late return from settings sets nothing either.
        activity.onRequestPermissionsResult(3, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Granting the permission and returning from settings afterwards must still set no alarm
        // and send nothing, because the denial cleared the request.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals(List.of(), broadcasts);
    }

    @Test
    public void refusalsShowTheirToastsAndATrackWithoutAudioHereBroadcastsError() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio472699 activity = host.launch();

        // Group 3, track 2, the live item, is refused with a toast, and no service broadcast
        // follows.
        select(activity, 3, 2);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With PHONE_TYPE_NONE the ringtone choice (group 1) is refused with the wifi string.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, 1, 0);
        assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage removed, a notification sound has nowhere to be copied, so group 2 gets its
        // own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(activity, 2, 0);
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        host.idle();
        assertEquals(List.of(), broadcasts);

        // A remote track that was never downloaded has no audio to copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track 1 passes every check once storage is mounted again but has no local audio, so the
        // service sends ERROR and the notification URI stays unset.
        select(activity, 2, 1);
        host.idle();
        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * A fake context-menu item: the group id picks the action and the item id the track index,
     * which onContextItemSelected reads from it.
     */
    private static void select(Audio472699 activity, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Returns the latest dialog after checking that its message is the write-settings request, so
     * a test fails here if another dialog came up.
     */
    private AlertDialog writeSettingsDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /**
     * Sets the WRITE_SETTINGS op mode for this app's uid and package on the AppOps shadow; tests
     * call it between steps to change what the activity sees.
     */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }
}
