/*
 * Tests setting a track as a system sound. The screen asks for write-settings access and then for
 * the storage permission, and only after both does SetRingtoneService copy the track and set it as
 * the default. The service reports back with a RINGTONE_SET or ERROR broadcast, which the tests
 * record. setUp marks external storage as mounted.
 */
package com.dorvavex.kubarmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private static final String SET = "com.dorvavex.kubarmu.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.dorvavex.kubarmu.SetRingtoneService.ERROR";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Before
    public void setUp() {
        Host.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sets how the app-op check for WRITE_SETTINGS answers for this app's uid and package.
     */
    private static void allowWriteSettings(int mode) {
        shadowOf(Host.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesTheAlarmSoundAfterBothPermissions() throws Exception {
        // With the op errored, confirming the dialog opens the settings screen for a result with
        // request code 50, and nothing is copied yet.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        List<Intent> results = Host.record(SET, ERROR);
        Audio454277 screen = Host.open().get();
        screen.onContextItemSelected(Host.item(3, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        // The op is allowed before the RESULT_OK comes back, so the screen moves on to the storage
        // request, code 3.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(Host.app()).grantPermissions(STORAGE);
        // Once storage is granted and the result is passed in, the service runs, and its
        // RINGTONE_SET is the first broadcast recorded.
        screen.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.run();
        assertEquals(SET, results.get(0).getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        // The default alarm URI leads to a media row flagged IS_ALARM under Alarms that holds all
        // 24044 bytes of the copied track.
        try (Cursor sound = screen.getContentResolver().query(alarm, new String[]{MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
             InputStream copy = screen.getContentResolver().openInputStream(alarm)) {
            assertTrue(sound.moveToFirst());
            assertEquals(1, sound.getInt(0));
            assertEquals("Alarms", sound.getString(1));
            assertEquals(24044, copy.readAllBytes().length);
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedIsReportedAsAnError() {
        List<Intent> results = Host.record(SET, ERROR);
        // A FILE item whose file does not exist makes the copy fail: the service sends ERROR and
        // the default notification sound stays unset.
        Host.deliver(new Intent(Host.app(), SetRingtoneService.class)
                .putExtra("com.dorvavex.kubarmu.SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", AudioItem.Type.FILE))
                .putExtra("com.dorvavex.kubarmu.SetRingtoneService.AUDIO_FOLDER", "Audio454277")
                .putExtra("com.dorvavex.kubarmu.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        Host.run();
        assertEquals(ERROR, results.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION));
    }
}
