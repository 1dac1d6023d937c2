/*
 * start drives the whole run. It calls print for the main screen and show for each screen a tap
 * opens. show walks a view tree depth-first and prints visible non-empty texts, loaded web
 * addresses, video addresses with their play state, and each row of an adapter-backed list. settle
 * alternates real sleeps with main-looper time, so replies from other threads get posted and then
 * run.
 */
package com.app.yoursingleradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;
import com.app.yoursingleradio.activities.MainActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The app's start in its host: starts the radio's server of stubs/, then MainActivity under Robolectric, lets
 * the configuration sync arrive and prints what the screen shows; then taps each item named in -Dtap (the ids
 * of drawer items or of the player's buttons, e.g. nav_sponsor,play) and prints the screen that opens.
 * Run by the README's start command; the test runs leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server must be up before the activity is built, so the configuration sync started
        // during setup gets an answer.
        RadioServer.start(RadioServer.DATA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment tagged "player" appearing is taken as the sign that the sync has arrived.
        // await blocks until the condition holds.
        RadioServer.await(() -> main.getSupportFragmentManager().findFragmentByTag("player") != null);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        print(main, menu);
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.isEmpty()) continue;
            // Turns a name such as "nav_sponsor" into its resource id in the app's package.
            // getIdentifier returns 0 for a name that is not an id.
            int id = main.getResources().getIdentifier(name, "id", main.getPackageName());
            System.out.println("\n== tap " + name);
            // Ids not found in the drawer menu are treated as views of the main screen, such as
            // play. They are clicked in place and the main screen is printed again.
            if (menu.findItem(id) == null) {
                main.findViewById(id).performClick();
                settle();
                print(main, menu);
                continue;
            }
            menu.performIdentifierAction(id, 0);
            // Choosing a drawer item starts an activity. The shadow records the intent instead of
            // launching it, and it is picked up here.
            Intent intent = shadowOf(main).getNextStartedActivity();
            // A null component is an implicit intent, such as a link; a component in another
            // package is another app. Both are only printed.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(main.getPackageName())) {
                System.out.println("opens outside the app: " + intent);
                continue;
            }
            Class<?> screen = Class.forName(intent.getComponent().getClassName());
            // Built with the same intent, so the screen reads the extras and data it was started
            // with.
            Activity opened = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
            settle();
            System.out.println(screen.getSimpleName());
            show(opened.findViewById(android.R.id.content), "  ");
        }
        RadioServer.stop();
    }

    /**
     * Prints the toolbar and fragment container subtrees, then the visible drawer titles on one
     * line, for example "  drawer: [Inicio] [Web]".
     */
    static void print(MainActivity main, Menu menu) {
        System.out.println("MainActivity");
        show(main.findViewById(R.id.toolbar), "  ");
        show(main.findViewById(R.id.fragment_container), "  ");
        StringBuilder items = new StringBuilder("  drawer:");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) items.append(" [").append(menu.getItem(i).getTitle()).append("]");
        }
        System.out.println(items);
    }

    /** Lets network answers and the player's preparing arrive. */
    static void settle() throws InterruptedException {
        // Ten rounds of a 100 ms real sleep plus 100 ms of looper time, about a second in all.
        // Other threads get time to post their results, and the looper clock advances so posted
        // and delayed tasks run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void show(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getClass().getSimpleName();
        // The checks run from most to least specific. Any TextView, buttons included, prints its
        // text if non-empty. An empty TextView matches none of the later branches and prints
        // nothing.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + name + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + name + ": " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof VideoView) {
            System.out.println(indent + name + ": " + shadowOf((VideoView) view).getVideoURIString()
                    + (shadowOf((VideoView) view).getCurrentVideoState() == ShadowVideoView.START ? " (playing)" : ""));
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                show(list.getAdapter().getView(i, null, list), indent + "- ");
            }
        } else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
