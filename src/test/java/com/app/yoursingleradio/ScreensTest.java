/*
 * Opens drawer screens from a MainActivity got through MainActivityTest.synced and checks what
 * each shows. open turns a tapped drawer item into the Intent the app would fire, then builds that
 * activity with Robolectric. row reads one list row's name text from the adapter. Each test ends
 * by stopping any RadioServer process, which does nothing when none runs.
 */
package com.app.yoursingleradio;

import static com.app.yoursingleradio.MainActivityTest.synced;
import static com.app.yoursingleradio.MainActivityTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import com.app.yoursingleradio.activities.MainActivity;
import com.app.yoursingleradio.sponsors.SponsorsActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The screens that the drawer opens, after a configuration sync against the radio's server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void stopServer() throws Exception {
        RadioServer.stop();
    }

    /**
     * The target class comes from the intent's component name, and the screen is built with that
     * same intent so its extras arrive; setup() drives it through create, start and resume.
     */
    static Activity open(MainActivity main, int item) throws Exception {
        Intent intent = tap(main, item);
        // asSubclass throws ClassCastException if the tapped item names a class that is not an
        // Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so no layout pass is needed; a
        // row without R.id.name fails here.
        TextView text = list.getAdapter().getView(position, null, list).findViewById(R.id.name);
        return text.getText().toString();
    }

    @Test
    public void sponsorsListTheServersSponsors() throws Exception {
        ListView list = open(synced(), R.id.nav_sponsor).findViewById(R.id.list);
        // Sponsors load asynchronously, so the main looper is idled until an adapter is set, for
        // at most ten seconds.
        RadioServer.await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ferretería Sur", row(list, 1));

        // With the server gone a new SponsorsActivity has nothing to load; the one-second sleep
        // and idle let a failed request come back, after which the list must still have no
        // adapter.
        RadioServer.stop();
        ListView none = Robolectric.buildActivity(SponsorsActivity.class).setup().get().findViewById(R.id.list);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(none.getAdapter());
    }

    @Test
    public void qrCodesListAndTapShowsOneLarge() throws Exception {
        ListView list = open(synced(), R.id.nav_qr).findViewById(R.id.list);
        assertEquals("CONCURSO", row(list, 0));
        assertEquals("WEB", row(list, 1));
        list.getAdapter().getView(1, null, list).performClick();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Title text is compared with its surrounding spaces.
        assertEquals(" Web ", ((TextView) shown.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void programingListsTheServersProgrammes() throws Exception {
        ListView list = open(synced(), R.id.nav_programing).findViewById(R.id.list);
        // Programme rows are plain TextViews, so the row view is cast directly and its text holds
        // schedule and title split by a newline.
        TextView second = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Martes 15:00 - 18:00\nTarde de clásicos", second.getText().toString());
    }

    @Test
    public void websiteVideoAndAboutShowTheRadiosValues() throws Exception {
        // One synced MainActivity opens all three screens, each by its own tap.
        MainActivity main = synced();
        WebView web = open(main, R.id.nav_web).findViewById(R.id.web);
        assertEquals("http://www.radio.example/", shadowOf(web).getLastLoadedUrl());
        VideoView video = open(main, R.id.nav_video).findViewById(R.id.video);
        assertEquals("http://stream.radio.example:8000/video.m3u8", shadowOf(video).getVideoURIString());
        // START means the video view was told to play once its URI was set.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        TextView about = open(main, R.id.nav_about).findViewById(R.id.about);
        assertEquals("La radio de la ciudad, al aire desde 1990.", about.getText().toString());
    }
}
