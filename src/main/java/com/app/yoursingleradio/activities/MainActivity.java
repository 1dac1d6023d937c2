/*
 * Hosts the radio player screen inside a navigation drawer. On create it reads station settings
 * cached in the default shared preferences. If a stream URL is already stored, it builds a
 * FragmentRadio from them at once; either way it then starts a ConfigurationService fetch with
 * itself as the listener. When that fetch finishes, onSyncConfigFinish rereads the same
 * preferences, shows or hides drawer items by which links and modules are set, and either adds the
 * fragment or hands it new arguments. Drawer items open external apps or other activities,
 * hardware volume keys drive the music stream and send a local broadcast, and back presses close
 * the drawer or go to a registered handler first.
 */
package com.app.yoursingleradio.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.yoursingleradio.BuildConfig;
import com.app.yoursingleradio.R;
import com.app.yoursingleradio.fragments.FragmentRadio;
import com.app.yoursingleradio.sponsors.SponsorsActivity;
import com.app.yoursingleradio.utilities.ConfigurationService;
import com.app.yoursingleradio.utilities.OnConfigurationListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnConfigurationListener {

    /**
     * Created in setupNavigationDrawer during onCreate, so it is set before onConfigurationChanged
     * can forward to it.
     */
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private SharedPreferences sharedPref;

    public static String FRAGMENT_DATA = "transaction_data";
    public static String FRAGMENT_CLASS = "transation_target";

    private NavigationView navigationView;
    private TextView toolbar_title;

    private DrawerLayout drawerLayout;
    /**
     * The single player fragment, added under the tag "player". It stays null until onCreate finds
     * a cached stream URL or the first configuration sync finishes.
     */
    private FragmentRadio fragment;

    /**
     * Lets a screen take over the back press. Returning true from onBackClick consumes the press,
     * and false lets the activity handle it as usual.
     */
    public interface OnBackClickListener{
        boolean onBackClick();
    }
    /**
     * Only one listener is held. A later setOnBackClickListener call replaces the earlier one, and
     * passing null removes it.
     */
    private OnBackClickListener onBackClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts Crashlytics reporting through Fabric before the rest of setup runs.
        Fabric.with(this, new Crashlytics());
        IntentFilter mMediaControlFilter = new IntentFilter();
        mMediaControlFilter.addCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO);

        // Lets the window lay out past the screen bounds, so content can extend under the system
        // bars.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is cleared because the separate toolbar_title view shows the station name. The
        // bar stays hidden until station data is known and is shown at the end of the cached
        // branch or in onSyncConfigFinish.
        setTitle("");
        Objects.requireNonNull(getSupportActionBar()).hide();
        toolbar_title = findViewById(R.id.toolbar_title);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawerLayout = findViewById(R.id.drawer_layout);
        setupNavigationDrawer(toolbar);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Cached settings from an earlier sync let the player appear before the network fetch
        // returns. When the key is missing, the bar stays hidden and the fragment is created later
        // in onSyncConfigFinish.
        if(sharedPref.contains("stream_url")){
            String url = sharedPref.getString("stream_url", "");
            String back = sharedPref.getString("background","");
            String logo = sharedPref.getString("logo_500", "");
            // This colour is used whenever no primary colour has been stored.
            String primaryColor = sharedPref.getString("primary_color", "#E72526");
            String name = sharedPref.getString("name", "");
            configureBanner(logo);
            toolbar_title.setText(name);

            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("backImage", back);
            args.putString("colorPrimary", primaryColor);
            fragment = new FragmentRadio();
            fragment.setArguments(args);

            // commitAllowingStateLoss does not throw if the activity state is already saved, but
            // in that case the add can be lost on restore.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container,fragment,"player")
                    .commitAllowingStateLoss();
            getSupportActionBar().show();
        }

        // The fetch runs on every create, even after cached data was used. In that case
        // onSyncConfigFinish finds the fragment made above and calls updateConfig on it instead of
        // adding a second one.
        new ConfigurationService().get(this);

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }



    /**
     * Every branch ends by closing the drawer and returning true, which marks the tapped item as
     * selected. An id with no matching case only closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        switch (item.getItemId()){
            case R.id.nav_instagram:
                startActivity(openInstagram(prefs.getString("instagram","")));
                break;
            case R.id.nav_twitter:
                startActivity(openTwitter(prefs.getString("twitter","")));
                break;
            case R.id.nav_facebook:
                startActivity(openFace(prefs.getString("facebook","")));
                break;
            case R.id.nav_wsp:
                // Removes '-' and '+', then any other separators, to leave a digits-only id. For
                // example, "+54-911-2345" becomes "549112345", which is then followed by the fixed
                // suffix.
                String numberWithCode = prefs.getString("wsp","").replace("-","").replace("+","");
                Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                sendIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(numberWithCode)+"@s.whatsapp.net");
                startActivity(sendIntent);
                break;
            case R.id.nav_message:
                startActivity(new Intent(this, MessageActivity.class));
                break;
            case R.id.nav_web:
                startActivity(new Intent(this, WebSite.class));
                break;
            case R.id.nav_programing:
                startActivity(new Intent(this, ProgramingActivity.class));
                break;
            // Stops the radio before opening the video screen, so that the two streams do not play
            // at the same time.
            case R.id.nav_video:
                if(fragment.isPlaying()){
                    fragment.startStopPlaying();
                }
                startActivity(new Intent(this, VideoPlayer.class));
                break;
            case R.id.nav_sponsor:
                startActivity(new Intent(this, SponsorsActivity.class));
                break;
            case R.id.nav_qr:
                startActivity(new Intent(this, QrActivity.class));

                break;
            case R.id.nav_about:
                startActivity(new Intent(this, AboutActivity.class));

                break;

        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Starts from the plain link. If the package named in the call is installed and enabled, the
     * link is wrapped in that app's web-modal scheme so the app opens it. A failed lookup is
     * ignored, and the plain URI is kept.
     */
    private Intent openFace(String link){
        Uri uri = Uri.parse(link);
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + link) ;
            }
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Both branches view the same link. The only difference is that FLAG_ACTIVITY_NEW_TASK is
     * added when the package lookup succeeds. Any exception from the lookup selects the branch
     * without the flag.
     */
    private Intent openTwitter(String link)
    {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.twitter.android", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
    }

    /**
     * Uses the same pattern as openTwitter, but checks a different package.
     */
    private Intent openInstagram(String link)
    {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.instagram.android", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
    }

    /**
     * Ties the drawer to the toolbar's navigation icon. syncState makes the indicator match the
     * drawer's current open or closed state, and the overridden callbacks only defer to the
     * superclass.
     */
    public void setupNavigationDrawer(Toolbar toolbar)
    {
         actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close){
             /* Called when a drawer has settled in a completely open state. */
             @Override
             public void onDrawerOpened(View drawerView) {
                 super.onDrawerOpened(drawerView);
             }

             /** Called when a drawer has settled in a completely closed state. */
             @Override
             public void onDrawerClosed(View view) {
                 super.onDrawerClosed(view);
             }
         };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    /**
     * Nothing is shown while the sync is running.
     */
    @Override
    public void onSyncConfigStart() {
    }
    /**
     * Forwards the new configuration so the drawer toggle can update its indicator.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Runs whether or not the sync succeeded, because isSuccess and message are never read. The
     * screen is therefore always rebuilt from whatever the preferences now hold.
     */
    @Override
    public void onSyncConfigFinish(boolean isSuccess, @NotNull String message) {
        toolbar_title.setText(sharedPref.getString("name",""));
        configureBanner(sharedPref.getString("logo_500",""));
        String primary_color = sharedPref.getString("primary_color", "#E72526");
        String background = sharedPref.getString("background", "");
        String stream_url = sharedPref.getString("stream_url", "");
        String facebook = sharedPref.getString("facebook", "");
        String twitter = sharedPref.getString("twitter","");
        String instagram = sharedPref.getString("instagram", "");
        String wsp = sharedPref.getString("wsp", "");
        String web = sharedPref.getString("web", "");
        String name = sharedPref.getString("name", "");

        String meta_title = sharedPref.getString("meta_title", "");
        String meta_subtitle = sharedPref.getString("meta_subtitle", "");

        String stream_video = sharedPref.getString("stream_video", "");

        int sponsorModule = sharedPref.getInt("sponsors_module", 0);
        int qrModule = sharedPref.getInt("qr_module", 0);

        Menu menu = navigationView.getMenu();
        try {
            // Defaults to an empty JSON array, so a missing key counts as no schedule. Malformed
            // JSON is printed, and the item's visibility is left unchanged.
            String programing = sharedPref.getString("programing", "[]");
            JSONArray programing_json = new JSONArray(programing);

            // Visibility is set only when the array is empty, which hides the item. A non-empty
            // list leaves the item's current visibility as it was.
            if(programing_json.length() == 0){
                menu.findItem(R.id.nav_programing).setVisible(programing_json.length() != 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Each link item is hidden when its stored value is empty or is the literal text "null".
        menu.findItem(R.id.nav_facebook).setVisible( !facebook.equals("") && !facebook.equals("null"));
        menu.findItem(R.id.nav_twitter).setVisible( !twitter.equals("") && !twitter.equals("null"));
        menu.findItem(R.id.nav_instagram).setVisible( !instagram.equals("") && !instagram.equals("null"));
        menu.findItem(R.id.nav_wsp).setVisible( !wsp.equals("") && !wsp.equals("null"));
        // The module flags are stored as ints, and only the value 1 shows the item; any other
        // value hides it.
        menu.findItem(R.id.nav_sponsor).setVisible(sponsorModule == 1);
        menu.findItem(R.id.nav_qr).setVisible(qrModule == 1);
        menu.findItem(R.id.nav_web).setVisible( !web.equals("") && !web.equals("null"));
        menu.findItem(R.id.nav_video).setVisible( !stream_video.equals("") && !stream_video.equals("null"));

        // Unlike the arguments built in onCreate, these also carry meta_title and meta_subtitle.
        Bundle args = new Bundle();
        args.putString("url", stream_url);
        args.putString("backImage", background);
        args.putString("colorPrimary", primary_color);
        args.putString("meta_title", meta_title);
        args.putString("meta_subtitle", meta_subtitle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is null when no cached stream URL existed at create time.
        // executePendingTransactions applies the add immediately rather than later, before
        // hideButtonGoVideo is called below.
        if(fragment == null){
            fragment = new FragmentRadio();
            fragment.setArguments(args);
            fragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment,"player")
                    .commitAllowingStateLoss();

            fragmentManager.executePendingTransactions();
        }
        else
        {
            // An existing fragment receives the new arguments instead of being replaced, so the
            // same player instance is kept.
            fragment.updateConfig(args);
        }

        // Shows the bar on the first sync that follows a launch without cached data.
        if(!Objects.requireNonNull(getSupportActionBar()).isShowing()) getSupportActionBar().show();

        toolbar_title.setText(name);


        // Uses the same empty-or-"null" test as the video menu item, so the in-player video button
        // is hidden whenever the drawer item is.
        if(stream_video.equals("") || stream_video.equals("null"))
        {
            fragment.hideButtonGoVideo();
        }


    }

    /**
     * Both volume keys are consumed for up and down actions alike, so the system never handles
     * them itself. Only ACTION_DOWN raises or lowers STREAM_MUSIC and then broadcasts; every other
     * key goes to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    sendVolumeBroadcast();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    sendVolumeBroadcast();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);

        }
    }

    /**
     * Sends a broadcast through LocalBroadcastManager with this action and no extras. Only
     * receivers registered in this process for the same action receive it.
     */
    private void sendVolumeBroadcast() {
        Intent intent = new Intent("activity-says-hi");
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);
    }

    /**
     * The key is appended to the image path as-is. For example, key "abc.png" loads HOST_IMAGES +
     * "/api/storage/images/abc.png" into the drawer header image. The two apply calls merge,
     * giving centre-cropping with back_default shown while the image loads.
     */
    private void configureBanner(String key) {
        Glide
                .with(getApplicationContext())
                .load(BuildConfig.HOST_IMAGES + "/api/storage/images/" + key)
                .apply(new RequestOptions().centerCrop())
                .apply(new RequestOptions().placeholder(R.drawable.back_default))
                .into(((ImageView) navigationView.getHeaderView(0).findViewById(R.id.imageView)));
    }

    public void setOnBackClickListener(OnBackClickListener onBackClickListener)
    {
        this.onBackClickListener = onBackClickListener;
    }

    /**
     * An open drawer takes priority and is just closed. Otherwise a registered listener may
     * consume the press, and only if it does not does the default back handling run.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            if((onBackClickListener != null && onBackClickListener.onBackClick())){
                return;
            }
            super.onBackPressed();
        }

    }


    private Boolean whatsappInstalledOrNot() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
