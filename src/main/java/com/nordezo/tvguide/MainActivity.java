/*
 * Shows a TV programme grid (the EPG view) for one bouquet of channels at a time. The grid's data
 * is a list of EPGData kept on the MyApplication object; a background task fills it from a
 * one-hour cache in default SharedPreferences or from MyDataService, and the drawer, options menu
 * and click handlers all read that list. currentBouquet is the shared index into the list; it
 * comes from saved state or from widget intent extras, so every reader checks it against the list
 * size first. Tapping an event opens a dialog of lookup, calendar and notification actions, and a
 * long tap shows the same actions as a context menu; both end in onItemSelected. Tapping a channel
 * opens ChannelActivity, sometimes after an interstitial ad. On create, the ad unit ids are
 * refreshed from saved values and, when stale, from a remote JSON; after that the consent status
 * is requested and the banner and interstitial are loaded with it.
 */
package com.nordezo.tvguide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.melravel.tvepg.epg.EPG;
import se.melravel.tvepg.epg.EPGClickListener;
import se.melravel.tvepg.epg.EPGData;
import se.melravel.tvepg.epg.domain.EPGChannel;
import se.melravel.tvepg.epg.domain.EPGEvent;
import se.melravel.tvepg.epg.misc.EPGDataImpl;

public class MainActivity extends AppCompatActivity {
    private EPG epg;
    private MenuItem menuBouquet;
    /**
     * Index into MyApplication.epgMultiData of the bouquet shown in the grid. It may be set before
     * the data exists or point past the end of the list, so each reader compares it with the list
     * size.
     */
    private int currentBouquet = 0;
    /**
     * Used when building banner requests. It stays UNKNOWN until the consent flow sets it, and any
     * value other than PERSONALIZED makes LoadAdsIfNotRemoved ask for non-personalized ads.
     */
    ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    /**
     * Event last tapped or long-tapped. showAlertDialog, onCreateContextMenu and onItemSelected
     * all read it, so it must be set before any of them runs.
     */
    private EPGEvent currentEvent;
    private String currentChannelId;
    private String currentChannelName;
    /**
     * Channel position of the last tapped event, also preset from the widget's "wChannel" extra.
     */
    private int currentChannelPosition;
    /**
     * Position of the last tapped channel. It is kept in a field because ChannelActivity may open
     * only later, from the interstitial's dismiss or fail callback.
     */
    private int channelClicked;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayList<String> drawerItems;
    /**
     * Counts taps on the blank last drawer item. It is reset to 0 once the eleventh tap schedules
     * an ad reload.
     */
    private int adTapCount = 0;
    private AdView adView;
    /**
     * Channel taps since an interstitial was last chosen to be shown.
     */
    private int clickCount;
    /**
     * Interstitial ready to show, or null when none is loaded. PrepareInterstitial's load callback
     * sets it, and it is cleared when the ad shows or fails.
     */
    InterstitialAd mInterstitialAd;
    ConsentForm consentForm;

    /**
     * Holds strong references to the Picasso targets used for menu icons. Picasso keeps targets
     * only weakly, so without this set a target could be collected before its bitmap arrives.
     */
    final Set<Target> targets = new HashSet<>();

    /**
     * These values serve as context menu item ids and must also equal the row order in
     * showAlertDialog (0 to 5). The dialog passes its row index straight to onItemSelected, so
     * reordering either side breaks the mapping.
     */
    public static int m_GoogleLookup = 0;
    public static int m_ImdbLookup = 1;
    public static int m_YoutubeLookup = 2;
    public static int m_WikipediaLookup = 3;
    public static int m_SetEvent = 4;
    public static int m_SetNotification = 5;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A widget tap reaches the running activity here. Its extras choose the bouquet and
        // channel, and setBouquet applies the bouquet at once if the data is already loaded.
        getDataFromIntent(intent);
        setBouquet(currentBouquet);
    }

    protected void onResume() {
        super.onResume();
        // Get tracker
        Tracker mTracker = ((MyApplication) getApplication()).getDefaultTracker();

        // Reports a screen view to the app's analytics tracker each time the activity comes to the
        // front.
        mTracker.setScreenName("Main Screen Android");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Refresh widget
        Intent intent = new Intent(getApplicationContext(), TvAppWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Collects the ids of every TvAppWidget instance and asks the widget manager to reload
        // their R.id.listview data, so the widgets follow the current data.
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(),
                        TvAppWidget.class));
        AppWidgetManager.getInstance(getApplication())
                .notifyAppWidgetViewDataChanged(ids, R.id.listview);
    }

    /**
     * Opens ChannelActivity for channelClicked within currentBouquet. It passes the theme flag,
     * bouquet index, channel position and the consent status name as extras.
     */
    private void GotoChannelActivity() {
        Intent i = new Intent(this, ChannelActivity.class);
        // start the ChannelActivity
        i.putExtra("darkTheme", epg.dark_theme);
        i.putExtra("bouquet", currentBouquet);
        i.putExtra("channelPos", channelClicked);
        i.putExtra("consentStatus", consentStatus.toString());
        startActivity(i);
    }

    private void getDataFromIntent(Intent intent) {
        // When an extra is missing, the current field value is the default, so a plain launch
        // keeps the existing selection.
        currentChannelPosition = intent.getIntExtra("wChannel", currentChannelPosition);
        currentBouquet = intent.getIntExtra("wBouquet", currentBouquet);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Only the bouquet index is saved. The EPG data lives on MyApplication and is reloaded or
        // read from the cache in onCreate.
        out.putInt("currentBouquet", currentBouquet);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the loader started there has already captured the old
        // index. Its onPostExecute still ends with setBouquet(currentBouquet), which applies the
        // restored value.
        currentBouquet = savedInstanceState.getInt("currentBouquet");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Widget extras must be read before the loader below captures currentBouquet.
        getDataFromIntent(getIntent());

        MobileAds.initialize(this);

        SharedPreferences _preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This flag is written by the theme item in the drawer. When it is true, the view's theme
        // is toggled once before any data is drawn.
        boolean dark_theme = _preferences.getBoolean("darkTheme", false);

        setContentView(R.layout.activity_main);

        // Get a reference to our EPG
        epg = findViewById(R.id.epg);

        if (dark_theme) epg.toggleTheme();

        // Add a clickListener to get notified of clicks
        epg.setEPGClickListener(new EPGClickListener() {

            @Override
            public void onChannelClicked(int channelPosition, EPGChannel epgChannel) {
                channelClicked = channelPosition;
                clickCount++;
                boolean showAd = false;
                // Worked case: the first tap gives clickCount 1, so no ad. From the second tap on,
                // each tap has a 50% chance of choosing an ad. Choosing one resets the counter
                // even when no interstitial is loaded, and in that case the channel opens
                // directly.
                if (clickCount >= 2) {
                    Random random = new Random();
                    if (random.nextBoolean()) {
                        clickCount = 0;
                        showAd = true;
                    }
                }
                // When the ad shows, its dismiss or fail callback opens the channel.
                // GotoChannelActivity is called here only on the no-ad path.
                if (mInterstitialAd != null && showAd)
                    mInterstitialAd.show(MainActivity.this);
                else
                    GotoChannelActivity();
            }

            @Override
            public void onEventClicked(int channelPosition, int eventIndex, EPGEvent epgEvent) {
                currentEvent = epgEvent;
                MyApplication application_state = (MyApplication) getApplicationContext();
                // These guards skip the channel lookup before data has loaded, when the list is
                // empty, or when the index is out of range. For example, with 3 bouquets a
                // currentBouquet of 3 ignores the tap, but currentEvent has still been updated.
                if (application_state.epgMultiData == null)
                    return;
                if (application_state.epgMultiData.size() == 0)
                    return;
                if (currentBouquet >= application_state.epgMultiData.size())
                    return;
                EPGChannel epgChannel = application_state.epgMultiData.get(currentBouquet).getChannel(channelPosition);
                currentChannelId = epgChannel.getChannelID();
                currentChannelPosition = channelPosition;
                currentChannelName = epgChannel.getName();
                showAlertDialog();

            }

            @Override
            public void onEventLongClicked(int channelPosition, int eventIndex, EPGEvent epgEvent) {
                currentEvent = epgEvent;
                MyApplication application_state = (MyApplication) getApplicationContext();
                // Same guards as the tap handler. An empty list is also caught, because any index
                // is >= 0.
                if (application_state.epgMultiData == null || currentBouquet >= application_state.epgMultiData.size())
                    return;
                EPGChannel epgChannel = application_state.epgMultiData.get(currentBouquet).getChannel(channelPosition);
                currentChannelId = epgChannel.getChannelID();
                currentChannelPosition = channelPosition;
                currentChannelName = epgChannel.getName();
                // Shows the context menu registered on the EPG view; onCreateContextMenu builds it
                // from the currentEvent set above.
                openContextMenu(epg);
            }

            @Override
            public void onResetButtonClicked() {
                epg.recalculateAndRedraw(true);
            }
        });

        // Loading starts at once and in the background. Until onPostExecute runs, epgMultiData may
        // be null or hold earlier data, which is why the menu, drawer and click code check it.
        new AsyncLoadEPGMultiData(epg, currentBouquet).execute();

        // Required so that openContextMenu(epg) in the long-click handler has a menu to show.
        registerForContextMenu(epg);

        // Drawer
        mDrawerLayout = findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        mDrawerList = findViewById(R.id.left_drawer);
        drawerItems = Lists.newArrayList();
        // With no data loaded yet, only the fixed entries are listed; onPostExecute rebuilds the
        // list with the bouquet names.
        setDrawerItems();

        // The adapter wraps the drawerItems list itself. setDrawerItems changes that list in
        // place, and callers then call notifyDataSetChanged.
        mDrawerList.setAdapter(new ArrayAdapter(this,
                R.layout.drawer_item, drawerItems));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Starts the ad setup chain: refresh the unit ids, then request consent, then load the
        // ads.
        UpdateAppJson();

        // Notification channels exist only from API 26. Creating a channel with an existing id
        // updates it rather than adding a second one, so this can run on every create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel("tvguidegrNotification", "Πρόγραμμα τηλεόρασης Notification", NotificationManager.IMPORTANCE_DEFAULT);
            // Notifications posted to this channel do not vibrate.
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // The banner is created only once ads start loading, so it can still be null here.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Maps the display rotation plus the current pixel size to an ActivityInfo orientation
     * constant. For example, a phone that is naturally portrait, turned to ROTATION_90 with width
     * > height, takes the first branch and gives LANDSCAPE. A naturally landscape device at
     * ROTATION_90 has height > width, so it takes the else branch and gives PORTRAIT. Square
     * screens always take the else branch.
     */
    private int getScreenOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    private Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        // "npa" set to "1" is the AdMob network extra that asks for non-personalized ads.
        extras.putString("npa", "1");
        return extras;
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the width to dp for the adaptive size. For example, 1080 px at density 2.75
        // gives 392.7, which is truncated to 392. The size is set only when the AdView is first
        // built.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }

    /**
     * The interstitial becomes usable only when onAdLoaded stores it. After a dismissal, the
     * channel opens and a new ad starts loading; a failure to show still opens the channel.
     */
    private void PrepareInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The unit id may already have been replaced by UpdateAppJson or JsonTask before this
        // runs.
        InterstitialAd.load(this, Utils.admobInterID[Utils.appType], adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
                Log.i("Programa", "onAdLoaded");
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d("TAG", "The ad was dismissed.");
                        GotoChannelActivity();
                        PrepareInterstitial();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        Log.d("TAG", "The ad failed to show.");
                        mInterstitialAd = null;
                        GotoChannelActivity();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Handle the error
                Log.i("Programa", loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });
    }


    /**
     * Each call starts a new interstitial load and a new banner request. The AdView is built only
     * on the first call and stays GONE until GoogleAdListener.onAdLoaded makes it visible. Several
     * consent callbacks call this, so it can run more than once.
     */
    private void LoadAdsIfNotRemoved() {
        PrepareInterstitial();

        if (adView == null) {
            adView = new AdView(this);
            adView.setAdSize(getAdSize());
            adView.setAdListener(new GoogleAdListener(this, adView));
            LinearLayout layout = findViewById(R.id.adLayout);


            adView.setAdUnitId(Utils.admobID[Utils.appType]);
            adView.setVisibility(View.GONE);
            layout.addView(adView);
        }

        Log.d("adrequest", consentStatus.toString() + " Unit: " + adView.getAdUnitId());
        AdRequest request;
        // Only an explicit PERSONALIZED status gives a plain request; UNKNOWN and NON_PERSONALIZED
        // both add the npa extras.
        if (consentStatus == ConsentStatus.PERSONALIZED)
            request = new AdRequest.Builder().build();
        else
            request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                    .build();
        adView.loadAd(request);
    }

    /**
     * Maps drawer positions in the order that setDrawerItems builds them. With N bouquets,
     * positions 0..N-1 pick a bouquet, N toggles the theme, N+1 deletes all alarms, N+2 opens the
     * info screen and N+3 is the blank item. For example, with 3 bouquets, position 4 asks to
     * delete all alarms.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int bouquetCount = 0;
            MyApplication application_state = (MyApplication) getApplicationContext();
            // While the data is null, bouquetCount stays 0 and the fixed items start at position
            // 0. setDrawerItems lists only the fixed items in that case, so positions still line
            // up.
            if (application_state.epgMultiData != null) {
                bouquetCount = application_state.epgMultiData.size();
                if (position < bouquetCount) {
                    setBouquet(position);
                    mDrawerLayout.closeDrawer(mDrawerLayout.findViewById(R.id.drawer_linearlayout));
                }
            }
            if (position == bouquetCount) {
                epg.toggleTheme();
                // The labels are rebuilt so the theme item names the other theme after the toggle.
                setDrawerItems();
                ((ArrayAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();

                // Save settings
                final SharedPreferences _preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                final SharedPreferences.Editor _editor = _preferences.edit();
                _editor.putBoolean("darkTheme", epg.dark_theme);
                _editor.commit();

                epg.redraw();
                mDrawerLayout.closeDrawer(mDrawerLayout.findViewById(R.id.drawer_linearlayout));
            } else if (position == 1 + bouquetCount) {
                new AlertDialog.Builder(epg.getContext())
                        .setMessage(R.string.sAreYouSureDelNotif)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Notifications are cancelled using the markIds still stored in
                                // "markedPrograms" before that list is overwritten with an empty
                                // array below. Swapping the order would lose the ids.
                                cancelAllNotifications();

                                MyApplication application_state = (MyApplication) getApplicationContext();
                                if (application_state.epgMultiData != null) {
                                    for (int i = 0; i < application_state.epgMultiData.size(); i++) {
                                        EPGData epgData = application_state.epgMultiData.get(i);
                                        epgData.unmarkAllEvents();
                                    }
                                }
                                SharedPreferences _preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                JSONArray markedPrograms = new JSONArray();
                                SharedPreferences.Editor _editor = _preferences.edit();
                                _editor.putString("markedPrograms", markedPrograms.toString());
                                _editor.commit();
                                epg.redraw();
                                mDrawerLayout.closeDrawer(mDrawerLayout.findViewById(R.id.drawer_linearlayout));
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            } else if (position == 2 + bouquetCount) {
                Intent i = new Intent(epg.getContext(), InfoActivity.class);
                // start the InfoActivity
                i.putExtra("darkTheme", epg.dark_theme);
                // Request code 11 is what onActivityResult checks for the consent-changed result.
                startActivityForResult(i, 11);
            } else if (position == bouquetCount + 3) {
                // Tapping the empty last item more than 10 times reloads the ads
                adTapCount++;
                // Worked case: the eleventh tap hides the banner and resets the counter. 10000 ms
                // later, LoadAdsIfNotRemoved requests both ads again.
                if (adTapCount > 10) {
                    if (adView != null)
                        adView.setVisibility(View.GONE);
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadAdsIfNotRemoved();
                        }
                    }, 10000);
                    adTapCount = 0;
                }
            }
        }
    }

    /**
     * Reads the stored "markedPrograms" JSON array and cancels the notification for each entry's
     * int markId. The default "[]" means nothing happens when none was ever saved. An unreadable
     * array stops the method, while a single bad entry is skipped and the loop goes on.
     */
    private void cancelAllNotifications() {
        MyApplication application_state = (MyApplication) getApplicationContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application_state);
        JSONArray jsonMarkedPrograms = null;

        try {
            jsonMarkedPrograms = new JSONArray(preferences.getString("markedPrograms", "[]"));
        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        }

        for (int i = 0; i < jsonMarkedPrograms.length(); i++) {
            int markId;
            try {
                JSONObject jsonObject = jsonMarkedPrograms.getJSONObject(i);
                markId = jsonObject.getInt("markId");
                UtilitiesHelper.cancelNotification(getApplicationContext(), markId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Rebuilds the labels in place, in the order DrawerItemClickListener relies on: bouquet names
     * with a "• " prefix, then a theme item naming the theme it switches to, delete alarms, info,
     * and an empty string last.
     */
    private void setDrawerItems() {
        drawerItems.clear();
        MyApplication application_state = (MyApplication) getApplicationContext();

        if (application_state.epgMultiData != null) {
            for (int i = 0; i < application_state.epgMultiData.size(); i++) {
                drawerItems.add("• " + application_state.epgMultiData.get(i).getBouquetName());
            }
        }

        if (epg.dark_theme)
            drawerItems.add(getString(R.string.sLightTheme));
        else
            drawerItems.add(getString(R.string.sDarkTheme));
        drawerItems.add(getString(R.string.sDeleteAllAlarms));
        drawerItems.add(getString(R.string.sDrawerInfo));

        drawerItems.add("");
    }

    /**
     * Loads the image at url asynchronously and sets it as the menu item's icon. If loading fails,
     * the icon is left as it was.
     */
    private void loadMenuIcon(final MenuItem item, String url) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                item.setIcon(bd);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        targets.add(target);
        Picasso.with(this)
                .load(url)
                .into(target);
    }

    /**
     * The index is stored before the checks, so a value that can't be applied yet still takes
     * effect later. For example, if a widget asks for bouquet 2 before data arrives, the field
     * becomes 2 and the method returns; onPostExecute's setBouquet(currentBouquet) then shows it.
     * When the menu is ready, its action icon follows the bouquet's image.
     */
    private void setBouquet(final int i) {
        currentBouquet = i;
        MyApplication application_state = (MyApplication) getApplicationContext();
        if (application_state.epgMultiData == null)
            return;
        if (application_state.epgMultiData.size() <= currentBouquet)
            return;
        EPGData epgData = application_state.epgMultiData.get(currentBouquet);
        if (menuBouquet != null) {
            if (epgData != null)
                loadMenuIcon(menuBouquet, epgData.getBouquetImgUrl());
        }
        epg.setEPGData(epgData);
        epg.recalculateAndRedraw(false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The submenu is cleared and refilled each time the menu is prepared, so items never pile
        // up.
        menuBouquet = menu.findItem(R.id.actionChannel);
        SubMenu childMenu = menuBouquet.getSubMenu();
        childMenu.clear();

        MyApplication application_state = (MyApplication) getApplicationContext();
        if (application_state.epgMultiData == null)
            return true;
        // If the index is out of range, the submenu stays empty and the grid is left unchanged.
        if (application_state.epgMultiData.size() <= currentBouquet)
            return true;

        for (int i = 0; i < application_state.epgMultiData.size(); i++) {
            // The anonymous listener can only capture an effectively final variable, so the loop
            // index is copied first.
            int finalI = i;
            EPGData epgData = application_state.epgMultiData.get(finalI);
            MenuItem subMenuItem = childMenu.add(epgData.getBouquetName());
            loadMenuIcon(subMenuItem, epgData.getBouquetImgUrl());
            subMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    setBouquet(finalI);
                    return true;
                }
            });
        }

        // Each menu preparation also reapplies the current bouquet to the grid and redraws it.
        setBouquet(currentBouquet);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Clearing first keeps repeated inflation from duplicating the items.
        menu.clear();
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.channelmenu, menu);
        return true;
    }

    /**
     * Rows 0 to 5 match the m_ action ids; row 6 holds the event description in gray. Tapping row
     * 6 calls onItemSelected(6), which matches no branch, so nothing happens.
     */
    private void showAlertDialog() {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = view.findViewById(android.R.id.text1);

                if (position == 6)
                    text.setTextColor(Color.GRAY);
                else
                    text.setTextColor(Color.BLACK);
                return view;
            }
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        arrayAdapter.add(getResources().getString(R.string.mGoogleLookup));
        arrayAdapter.add(getResources().getString(R.string.mImdbLookup));
        arrayAdapter.add(getResources().getString(R.string.mYoutubeLookup));
        arrayAdapter.add(getResources().getString(R.string.mWikipediaLookup));
        arrayAdapter.add(getResources().getString(R.string.mSetEvent));
        // Either label uses the same action id 5; getMarked() > 0 only picks the wording.
        if (currentEvent.getMarked() > 0)
            arrayAdapter.add(getResources().getString(R.string.mEditNotification));
        else
            arrayAdapter.add(getResources().getString(R.string.mSetNotification));
        arrayAdapter.add(currentEvent.getDescription());

        // The start time is in epoch milliseconds and is formatted in the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        dialog.setTitle("[" + sdf.format(new Date(currentEvent.getStart())) + "] " + currentEvent.getTitle()).setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onItemSelected(which);
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Dispatches an action id to its lookup or scheduling action for currentEvent. Ids that match
     * no branch are ignored, and the method always returns true.
     */
    public boolean onItemSelected(int order) {
        if (order == m_GoogleLookup) {
            try {
                // If no activity handles web search, the catch falls back to opening a browser URL
                // with the title URL-encoded.
                final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, currentEvent.getTitle());
                startActivity(intent);
            } catch (ActivityNotFoundException activityNotFound) {
                try {
                    Uri uri = Uri.parse("http://www.google.com/#q=" + URLEncoder.encode(currentEvent.getTitle(), "UTF-8"));
                    Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i2);
                } catch (UnsupportedEncodingException e) {
                } // for URLEncoder. This will never happen.
            }
        } else if (order == m_ImdbLookup) {
            // Deep link into the IMDb app. Checking resolveActivity first avoids
            // ActivityNotFoundException and falls back to a web search limited with "site:".
            Uri uri = Uri.parse("imdb:///find/?q=" + Uri.encode(currentEvent.getTitle()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
            } else {
                // No IMDB app installed, use web search
                Intent i2 = new Intent(Intent.ACTION_WEB_SEARCH);
                String search = "site:imdb.com " + currentEvent.getTitle();
                i2.putExtra(SearchManager.QUERY, search);
                startActivity(i2);
            }
        } else if (order == m_YoutubeLookup) {
            Intent intent = new Intent(Intent.ACTION_SEARCH);
            // setPackage limits resolution to the YouTube app, so resolveActivity returns null
            // when that app is not installed.
            intent.setPackage("com.google.android.youtube");
            intent.putExtra("query", currentEvent.getTitle());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
            } else {
                // No youtube app installed, use web search
                Intent i2 = new Intent(Intent.ACTION_WEB_SEARCH);
                String search = "site:youtube.com " + currentEvent.getTitle();
                i2.putExtra(SearchManager.QUERY, search);
                startActivity(i2);
            }
        } else if (order == m_WikipediaLookup) {
            Intent i2 = new Intent(Intent.ACTION_WEB_SEARCH);
            String search = "site:wikipedia.com " + currentEvent.getTitle();
            i2.putExtra(SearchManager.QUERY, search);
            startActivity(i2);
        } else if (order == m_SetEvent) {
            // Passes an empty description along with the event's start and end times.
            UtilitiesHelper.addEventToCalendar(currentEvent.getTitle(), "", currentEvent.getStart(),
                    currentEvent.getEnd(), this);

        } else if (order == m_SetNotification)
            UtilitiesHelper.SelectNotificationTypeDialog(this, epg, epg, null, currentEvent,
                    currentBouquet, currentChannelId, currentChannelName);

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Uses the m_ constants as item ids, so onContextItemSelected can forward getItemId()
        // straight to onItemSelected. Unlike the dialog, this menu has no description item.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(currentEvent.getTitle());
        menu.add(0, m_GoogleLookup, 0, R.string.mGoogleLookup);
        menu.add(0, m_ImdbLookup, 0, R.string.mImdbLookup);
        menu.add(0, m_YoutubeLookup, 0, R.string.mYoutubeLookup);
        menu.add(0, m_WikipediaLookup, 0, R.string.mWikipediaLookup);
        menu.add(0, m_SetEvent, 0, R.string.mSetEvent);
        if (currentEvent.getMarked() > 0) menu.add(0, m_SetNotification, 0, R.string.mEditNotification);
        else menu.add(0, m_SetNotification, 0, R.string.mSetNotification);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return onItemSelected(item.getItemId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes taps on the home button to open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the list of EPGData off the main thread and installs it in MyApplication and the grid.
     * names and imgUrls are passed to MyDataService.getMultiData. downloadData then reads them at
     * each index of the returned list, so they must have at least as many entries as that list.
     */
    private class AsyncLoadEPGMultiData extends AsyncTask<Void, Void, List<EPGData>> {
        ArrayList<String> names = Lists.newArrayList();
        ArrayList<String> imgUrls = Lists.newArrayList();
        EPG epg;
        int bouquet;

        public AsyncLoadEPGMultiData(EPG epg, int bouquet) {
            super();
            this.epg = epg;
            this.bouquet = bouquet;
        }

        /**
         * Converts each downloaded map into an EPGDataImpl and caches the list as JSON with a
         * timestamp. Nothing is saved when the list is empty, so a failed download keeps the old
         * cache and timestamp, and the next start tries again.
         */
        protected void downloadData(List<EPGData> epgMultiData) {
            Log.d("programa", "Downloading epg data");
            MyDataService epgDataService = new MyDataService();
            List<Map<EPGChannel, List<EPGEvent>>> dataList = epgDataService.getMultiData(names, imgUrls);
            for (int i = 0; i < dataList.size(); i++) {
                epgMultiData.add(new EPGDataImpl(dataList.get(i), names.get(i), imgUrls.get(i)));
            }
            if (epgMultiData.size() > 0) {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("epgMultiData", new Gson().toJson(epgMultiData));
                editor.putLong("lastSavedEpg", System.currentTimeMillis());
                editor.commit();
            }
        }

        @Override
        protected List<EPGData> doInBackground(Void... params) {
            List<EPGData> epgMultiData = Lists.newArrayList();
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            long lastSaveTime = preferences.getLong("lastSavedEpg", 0);
            long diff = System.currentTimeMillis() - lastSaveTime;
            // Worked case: a cache saved 30 minutes ago gives 1,800,000 ms, which is not over
            // 3,600,000, so the cache is used. With no timestamp the default 0 makes diff the
            // current time, so a download runs.
            if (diff > 60 * 60 * 1000) { // One hour
                downloadData(epgMultiData);
            } else {
                Gson gson = new Gson();
                String savedEpgString = preferences.getString("epgMultiData", "");
                if (!savedEpgString.equals("")) {
                    // Gson needs a TypeToken because generic types are erased; EPGDataImpl is the
                    // concrete type that downloadData stores.
                    Type collectionType = new TypeToken<ArrayList<EPGDataImpl>>() {
                    }.getType();
                    epgMultiData = gson.fromJson(savedEpgString, collectionType);
                    // An empty cached array leads to a download that fills the same list.
                    if (epgMultiData.size() == 0)
                        downloadData(epgMultiData);
                    Log.d("programa", "Got epg data from cache");
                }
            }
            return epgMultiData;
        }

        @Override
        protected void onPostExecute(List<EPGData> epgMultiData) {
            MyApplication application_state = (MyApplication) getApplicationContext();
            application_state.epgMultiData = epgMultiData;
            if (epgMultiData != null && epgMultiData.size() > this.bouquet && epgMultiData.get(this.bouquet) != null) {
                epg.setEPGData(epgMultiData.get(this.bouquet));
                // Called only after the new list has been stored on the application object above.
                UtilitiesHelper.loadMarkedEventsFromSharedPrefs(application_state);
                epg.recalculateAndRedraw(false);
                invalidateOptionsMenu();
                setBouquet(currentBouquet);

                setDrawerItems();
                ((ArrayAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
            } else {
                // Failure path: the no-connection text fades in. Tapping it fades it out over 400
                // ms and then starts a new loader for the current bouquet.
                final TextView textView = findViewById(R.id.noConnectionText);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textView.animate().alpha(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                textView.setVisibility(View.GONE);
                                new AsyncLoadEPGMultiData(epg, currentBouquet).execute();
                                Log.d("programa", "asking data again");
                            }
                        });
                    }
                });
                textView.setVisibility(View.VISIBLE);
                // setListener(null) removes the fade-out listener left by an earlier tap.
                // Otherwise this fade-in would end by hiding the text and starting another load.
                textView.animate().alpha(1).setDuration(400).setListener(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // InfoActivity returns "Consent changed". When it is true, ads reload with the current
        // status and consent info is requested again without opening the form.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                boolean consentChanged = data.getBooleanExtra("Consent changed", false);
                if (consentChanged) {
                    LoadAdsIfNotRemoved();
                    requestConsentInfoUpdate(false);
                }
            }
        }
    }

    /**
     * Outside the EEA, the status is set to PERSONALIZED and ads load. Inside the EEA or when the
     * location is unknown, a known status is stored and ads load. UNKNOWN opens the consent form
     * when openForm is true; otherwise ads load with the current status. A failed request still
     * loads ads.
     */
    private void requestConsentInfoUpdate(boolean openForm) {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.addTestDevice("YOUR_TEST_DEVICE_ID");
        // The publisher id may have been refreshed from preferences or by JsonTask before this
        // call.
        String[] publisherIds = {Utils.consentPublisherId[Utils.appType]};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    switch (consentStatus) {

                        case PERSONALIZED:
                        case NON_PERSONALIZED:
                            // User's consent status successfully updated.
                            Log.e("consent", consentStatus.toString());
                            MainActivity.this.consentStatus = consentStatus;
                            LoadAdsIfNotRemoved();
                            break;
                        case UNKNOWN:
                        default:
                            if (openForm) {
                                // consentForm must be assigned before load(), because the form's
                                // onConsentFormLoaded callback shows it through this field.
                                consentForm = makeConsentForm(MainActivity.this);
                                consentForm.load();
                            } else {
                                LoadAdsIfNotRemoved();
                            }
                            break;
                    }
                } else {
                    MainActivity.this.consentStatus = ConsentStatus.PERSONALIZED;
                    LoadAdsIfNotRemoved();
                }

            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.e("consent", errorDescription);
                LoadAdsIfNotRemoved();
            }
        });
    }

    /**
     * Builds a consent form that offers both personalized and non-personalized ads. Once loaded,
     * the form is shown unless the activity is finishing. When it closes, the chosen status is
     * stored and ads load; on a form error, ads load with the current status.
     */
    private ConsentForm makeConsentForm(Context context) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(Utils.privacyUrlString[Utils.appType]);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ConsentForm form = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        if (!MainActivity.this.isFinishing())
                            consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        Log.d("consent", "Form closed");
                        MainActivity.this.consentStatus = consentStatus;
                        LoadAdsIfNotRemoved();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.e("consent", errorDescription);
                        LoadAdsIfNotRemoved();
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        return form;
    }

    /**
     * First replaces the Utils ad ids with values saved by the last successful update, keeping the
     * built-in values when nothing is saved. checkTime is in seconds. For example, a check 600 s
     * ago is not over 720, so the fetch is skipped and consent is requested at once; a checkTime
     * of 0 always triggers a fetch.
     */
    private void UpdateAppJson() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Utils.admobID[Utils.appType] = preferences.getString("s_adUnit1", Utils.admobID[Utils.appType]);
        Utils.admobInterID[Utils.appType] = preferences.getString("s_InterAdUnit1", Utils.admobInterID[Utils.appType]);
        Utils.consentPublisherId[Utils.appType] = preferences.getString("s_consentPublisherId", Utils.consentPublisherId[Utils.appType]);

        long checkTime = preferences.getLong("checkTime", 0);
        long currentTime = System.currentTimeMillis() / 1000;
        long diffInSecs = currentTime - checkTime;
        Log.d("programa", "CheckTimeStr " + diffInSecs / 60 + " minutes");
        if (diffInSecs > 12 * 60) { // 12 minutes
            Log.d("programa", "Checking for updates");
            // download updated json
            new JsonTask().execute(Utils.updateUrlString[Utils.appType]);
        } else {
            requestConsentInfoUpdate(true);
        }
    }

    /**
     * Downloads the update JSON as text and returns null on any connection or read failure.
     * onPostExecute reads three ids from the "android" object into Utils and preferences. Whether
     * or not that succeeds, it then continues the chain with requestConsentInfoUpdate(true).
     */
    private class JsonTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so each line is rejoined with "\n".
                    buffer.append(line + "\n");
                }
                return buffer.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block also runs after the return above, so the connection and reader
                // are closed on success too.
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                Log.d("programa", "Update download failed.");
                requestConsentInfoUpdate(true);
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject androidValues = jsonObject.getJSONObject("android");
                Utils.admobID[Utils.appType] = androidValues.getString("adUnit1");
                Utils.admobInterID[Utils.appType] = androidValues.getString("adInter1");
                Utils.consentPublisherId[Utils.appType] = androidValues.getString("consentPublisherId");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("s_adUnit1", Utils.admobID[Utils.appType]);
                editor.putString("s_InterAdUnit1", Utils.admobInterID[Utils.appType]);
                editor.putString("s_consentPublisherId", Utils.consentPublisherId[Utils.appType]);
                // checkTime is written only after a successful parse, so a failed update is
                // retried on the next start.
                editor.putLong("checkTime", System.currentTimeMillis() / 1000);
                editor.commit();
                Log.d("programa", "Got update");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("programa", "Update download failed");
            }
            requestConsentInfoUpdate(true);
        }
    }



    /**
     * Makes the banner visible once an ad has loaded; the view stays GONE until then.
     */
    public class GoogleAdListener extends AdListener {
        private AdView _adView;
        private Context _context;

        public GoogleAdListener(Context context, AdView adView) {
            super();
            _context = context;
            _adView = adView;
        }

        @Override
        public void onAdLoaded() {
            _adView.setVisibility(View.VISIBLE);
        }

        public void onAdFailedToLoad(final int errorCode) {
        }
    }

    /**
     * Opens the event action dialog; currentEvent must already be set when this is clicked.
     */
    public class MyActionListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showAlertDialog();
        }
    }

}
