/*
 * Robolectric tests of MainActivity and its radio fragment. They cover a start from saved
 * preferences, a sync against the stub radio server, failing syncs, play and stop, drawer link
 * intents, and volume keys with back. prefs reaches the default shared preferences the app reads,
 * title reads the toolbar text, synced returns an activity after its first sync, and tap returns
 * the intent a drawer item starts. Probe records each sync outcome so tests can wait for a sync to
 * end. The @After stops any server a test started.
 */
package com.app.yoursingleradio;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.app.yoursingleradio.activities.MainActivity;
import com.app.yoursingleradio.activities.VideoPlayer;
import com.app.yoursingleradio.fragments.FragmentRadio;
import com.app.yoursingleradio.models.Programing;
import com.app.yoursingleradio.models.Qr;
import com.orm.SugarRecord;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the same default preferences the app reads. Writing here before building the
     * activity acts as a configuration saved by an earlier run.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** MainActivity started against the radio's server, once its configuration sync has arrived. */
    static MainActivity synced() throws Exception {
        // The server must start before the activity is built, so the sync triggered by setup
        // reaches the bundled data.
        RadioServer.start(RadioServer.DATA);
        Probe main = Robolectric.buildActivity(Probe.class).setup().get();
        // Returns after the first recorded outcome, whichever it is. Callers check whether it was
        // a success.
        RadioServer.await(() -> !main.results.isEmpty());
        return main;
    }

    /**
     * performIdentifierAction runs the drawer's handler as if the item were chosen. The returned
     * intent is the next one the shadow recorded, or null if nothing was started.
     */
    static Intent tap(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** MainActivity as it is, noting what each configuration sync ends with. */
    public static class Probe extends MainActivity {
        /**
         * One entry per finished sync, in order. tests wait for it to become non-empty.
         */
        final List<Boolean> results = new ArrayList<>();

        @Override
        public void onSyncConfigFinish(boolean isSuccess, String message) {
            // super runs first, so the activity has fully handled the outcome before the entry
            // that tests wait for appears.
            super.onSyncConfigFinish(isSuccess, message);
            results.add(isSuccess);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopServer() throws Exception {
        // Runs after every test, failures included, so no server carries over into the next one.
        RadioServer.stop();
    }

    @Test
    public void laterStartShowsThePlayerOfTheSavedConfiguration() {
        prefs().edit().putString("stream_url", "http://saved.example/live").putString("name", "Saved").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentRadio player = (FragmentRadio) main.getSupportFragmentManager().findFragmentByTag("player");
        assertEquals("http://saved.example/live", player.getArguments().getString("url"));
        assertEquals("Saved", title(main));
    }

    @Test
    public void syncShowsTheRadioAndSavesItsLists() throws Exception {
        MainActivity main = synced();
        // Exactly one sync happened, and it succeeded.
        assertEquals(List.of(true), ((Probe) main).results);
        assertEquals("Radio Ejemplo 99.1", title(main));
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // With the bundled data, these eight items are shown and the Instagram item stays hidden.
        for (int item : new int[] {R.id.nav_facebook, R.id.nav_twitter, R.id.nav_wsp, R.id.nav_web, R.id.nav_video,
                R.id.nav_sponsor, R.id.nav_qr, R.id.nav_programing}) {
            assertTrue(menu.findItem(item).isVisible());
        }
        assertFalse(menu.findItem(R.id.nav_instagram).isVisible());
        // The sync stores its lists as records: the first programme's name and the second Qr
        // record's image are checked.
        assertEquals("La mañana fantástica", SugarRecord.listAll(Programing.class).get(0).getName());
        assertEquals("qr-web.png", SugarRecord.listAll(Qr.class).get(1).getImage());
        // The player fragment shows the synced meta title.
        assertEquals("En vivo", ((TextView) main.findViewById(R.id.metaTitle)).getText().toString());
    }

    @Test
    public void syncErrorsKeepTheSavedConfiguration() throws Exception {
        prefs().edit().putString("stream_url", "http://saved.example/live").putString("name", "Saved")
                .putString("meta_title", "Saved show").apply();
        File unknown = folder.newFolder(), broken = folder.newFolder();
        Files.writeString(new File(unknown, "radios.json").toPath(), "[{\"id\": 7}]");
        Files.writeString(new File(broken, "radios.json").toPath(), "[{\"id\": 222}]");
        for (File data : new File[] {unknown, broken, null}) {
            // For the null entry, the previous round's server is stopped, so the request fails
            // outright.
            if (data == null) RadioServer.stop(); else RadioServer.start(data.getPath());
            // A fresh activity each round. The preferences were written once and must still hold
            // after the earlier failures.
            Probe main = Robolectric.buildActivity(Probe.class).setup().get();
            RadioServer.await(() -> !main.results.isEmpty());
            assertEquals(List.of(false), main.results);
            assertEquals("Saved", title(main));
            assertEquals("Saved show", ((TextView) main.findViewById(R.id.metaTitle)).getText().toString());
            // With no successful sync, the video button stays gone.
            assertEquals(View.GONE, main.findViewById(R.id.goVideo).getVisibility());
            // A failed sync must never store a radio id.
            assertFalse(prefs().contains("id"));
        }
    }

    @Test
    public void playButtonPlaysTheStreamAndVideoStopsIt() throws Exception {
        MainActivity main = synced();
        FragmentRadio radio = (FragmentRadio) main.getSupportFragmentManager().findFragmentByTag("player");
        // The first tap creates the player at once, so isPlaying turns true before the stream is
        // prepared.
        main.findViewById(R.id.play).performClick();
        RadioServer.await(() -> radio.isPlaying());
        // The private player field is read by reflection to inspect its shadow.
        MediaPlayer player = ReflectionHelpers.getField(radio, "player");
        // Idling the main looper lets the shadow's asynchronous prepare finish, so the prepared
        // listener starts playback.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The stream address comes from the synced configuration.
        assertEquals(DataSource.toDataSource("http://stream.radio.example:8000/live"), shadowOf(player).getDataSource());
        // The second tap releases the player. The third starts it again, so the drawer's video
        // item has something to stop.
        main.findViewById(R.id.play).performClick();
        assertFalse(radio.isPlaying());
        main.findViewById(R.id.play).performClick();
        // The drawer's video item opens VideoPlayer and also stops the radio.
        assertEquals(VideoPlayer.class.getName(), tap(main, R.id.nav_video).getComponent().getClassName());
        assertFalse(radio.isPlaying());
    }

    @Test
    public void linkItemsOpenTheSavedLinks() throws Exception {
        prefs().edit().putString("stream_url", "http://saved.example/live")
                .putString("instagram", "https://instagram.example/radio").putString("twitter", "https://twitter.example/radio")
                .putString("facebook", "https://facebook.example/radio").putString("wsp", "+56-9-1234-5678").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Instagram and Twitter open their saved addresses as given. Facebook does too while no
        // Facebook app is installed.
        assertEquals("https://instagram.example/radio", tap(main, R.id.nav_instagram).getDataString());
        assertEquals("https://twitter.example/radio", tap(main, R.id.nav_twitter).getDataString());
        assertEquals("https://facebook.example/radio", tap(main, R.id.nav_facebook).getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(main.getPackageManager()).installPackage(facebook);
        assertEquals("fb://facewebmodal/f?href=https://facebook.example/radio", tap(main, R.id.nav_facebook).getDataString());
        Intent whatsapp = tap(main, R.id.nav_wsp);
        assertEquals("com.whatsapp.Conversation", whatsapp.getComponent().getClassName());
        assertEquals("56912345678@s.whatsapp.net", whatsapp.getStringExtra("jid"));
    }

    @Test
    public void volumeKeysAndBack() {
        prefs().edit().putString("stream_url", "http://saved.example/live").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioManager audio = (AudioManager) main.getSystemService(AudioManager.class);
        // Starting from a known index of 5 means one key press up gives 6 and one down gives 5
        // again.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Idling delivers the local broadcast that moves the slider. The system volume itself
        // changes synchronously.
        shadowOf(main.getMainLooper()).idle();
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(volume + 1, ((SeekBar) main.findViewById(R.id.volume)).getProgress());
        // No idle follows this press, so only the system volume is checked.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer counts as open immediately.
        drawer.openDrawer(GravityCompat.START, false);
        // The first back closes the open drawer instead of finishing the activity.
        main.onBackPressed();
        for (int frame = 0; frame < 10; frame++) { // Robolectric draws no frames: run the drawer's closing as they would
            shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        // With the drawer closed, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
