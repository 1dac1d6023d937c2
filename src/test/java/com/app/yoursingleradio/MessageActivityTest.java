/*
 * Robolectric tests of MessageActivity sending a listener's message: the name check, the failure
 * toast while no server runs, a photo from the gallery or the camera, a voice note recorded while
 * the mic is held, and the message as the stub server stores it. Gallery is registered as the
 * device's media store and answers every query with a single photo. Each test reads the newest
 * message the server kept: the entry in RadioServer.STORE named after the current count of its
 * entries.
 */
package com.app.yoursingleradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import com.app.yoursingleradio.activities.MessageActivity;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    /**
     * The file the gallery serves. Its length is the image size a sent message must report.
     */
    static final File PHOTO = new File("stubs/data/images/logo.png");

    /** The device's media store, holding one gallery photo. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * The uri, columns and selection are ignored: every query returns one row with the photo's
         * absolute path in the DATA column.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {PHOTO.getAbsolutePath()});
            return cursor;
        }
        /**
         * Returns a read-only descriptor of the same photo for any uri.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(PHOTO, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Types and writes are not supported: they answer null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @After
    public void stopServer() throws Exception {
        RadioServer.stop();
    }

    @Test
    public void sendsNameMessagePhotoAndVoiceOnceTheServerAnswers() throws Exception {
        // Permissions are granted up front, so the screen never stops to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // With an empty name, sending only shows a toast and opens no dialog.
        screen.findViewById(R.id.send).performClick();
        assertEquals("No olvides tu nombre", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) screen.findViewById(R.id.name)).setText("Ana");
        ((EditText) screen.findViewById(R.id.message)).setText("Hola radio");
        ((CheckBox) screen.findViewById(R.id.allowShare)).setChecked(true);
        // No server is running yet, so this send must fail and show the failure toast that is
        // awaited next.
        screen.findViewById(R.id.send).performClick();
        RadioServer.await(() -> "Falló, renitente...".equals(ShadowToast.getTextOfLatestToast()));

        // The server starts only now, after the failed send, so the next send can succeed.
        RadioServer.start(RadioServer.DATA);

        // MediaStore content URIs use the "media" authority, so the screen's query and file open
        // for the picked image reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        screen.findViewById(R.id.camera).performClick();
        // The camera button opens a chooser dialog. Its gallery option starts a pick activity,
        // whose result is fed back with a media-store image URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));

        // Pressing the mic starts recording; the three bytes written next play the recorded sound.
        // The looper then runs three seconds before release, long enough for the note to be kept.
        // The second test releases with no time passed and loses its note.
        screen.findViewById(R.id.mic).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File voice = new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "radio_voice_record/audio.3gp");
        Files.write(voice.toPath(), new byte[] {1, 2, 3}); // what the microphone recorded
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.findViewById(R.id.mic).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        screen.findViewById(R.id.send).performClick();
        // A successful send shows an AlertDialog.
        RadioServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        JSONObject kept = new JSONObject(new String(Files.readAllBytes(
                new File(RadioServer.STORE, RadioServer.STORE.list().length + "/message.json").toPath())));
        assertEquals("Ana", kept.getString("name"));
        assertEquals("Hola radio", kept.getString("message"));
        // The radio id "222" comes from the bundled data. allow_share arrives as the string "true"
        // from the checked box.
        assertEquals("222", kept.getString("radio_id"));
        assertEquals("true", kept.getString("allow_share"));
        // The sizes are as the server received them: the whole gallery photo and the three
        // recorded bytes.
        assertEquals(PHOTO.length(), kept.getJSONObject("image").getLong("bytes"));
        assertEquals(3, kept.getJSONObject("audio").getLong("bytes"));
        // Confirming the success dialog finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sendsTheCameraPhotoAfterTheScreenIsRecreatedAndDropsAShortRecording() throws Exception {
        RadioServer.start(RadioServer.DATA);
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity screen = controller.get();
        // The take option starts a camera intent aimed at a file the screen created in its
        // Pictures folder.
        screen.findViewById(R.id.camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        // This assumes the screen's photo file is the only one in that folder. The copy below
        // fills it as the camera would.
        File photo = screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        File taken = new File("stubs/data/images/qr-contest.png");
        Files.copy(taken.toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING); // what the camera took
        // recreate destroys and rebuilds the activity. The camera result is then delivered to the
        // new instance, which must still know where the photo is.
        screen = controller.recreate().get(); // e.g. the system needed the memory while the camera was open
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

        screen.findViewById(R.id.mic).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The private recorder field is read by reflection so its shadow state can be checked
        // after release.
        Field audioRecord = MessageActivity.class.getDeclaredField("audioRecord");
        audioRecord.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) audioRecord.get(screen);
        File voice = new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "radio_voice_record/audio.3gp");
        Files.write(voice.toPath(), new byte[] {1}); // what the microphone recorded
        // Released with no looper time after the press, so the recorder is released and the
        // recording is discarded.
        screen.findViewById(R.id.mic).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        ((EditText) screen.findViewById(R.id.name)).setText("Ana");
        screen.findViewById(R.id.send).performClick();
        RadioServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        JSONObject kept = new JSONObject(new String(Files.readAllBytes(
                new File(RadioServer.STORE, RadioServer.STORE.list().length + "/message.json").toPath())));
        // The stored image has the size of the camera's photo, which shows the rebuilt screen sent
        // the right file.
        assertEquals(taken.length(), kept.getJSONObject("image").getLong("bytes"));
        // The dropped recording leaves no "audio" entry in the message.
        assertFalse(kept.has("audio"));
    }
}
