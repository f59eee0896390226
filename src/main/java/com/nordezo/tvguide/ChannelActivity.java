/*
 * Opens one channel's programme list from the bouquet and channel indexes in the starting intent,
 * with a banner ad under it. The indexes are written to ChannelListAdapter's static fields before
 * anything reads them, so every adapter instance sees this screen's channel. The events come from
 * the guide held by MyApplication, which must already be loaded when this screen starts.
 * Context-menu picks on a row go back to the adapter together with this activity and the list.
 */
package com.nordezo.tvguide;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import se.melravel.tvepg.epg.EPGData;

/**
 * Lists the shows of one channel, opened at the running one; a tap or a long press on a row offers
 * the same actions as the grid.
 */
public class ChannelActivity extends AppCompatActivity {
    private ChannelListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The theme has to be set before setContentView, because views inflated earlier keep the
        // old theme.
        if (intent.getBooleanExtra("darkTheme", false))
            setTheme(R.style.AppThemeDark);
        setContentView(R.layout.activity_channel);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Missing extras fall back to 0, which is the first bouquet and its first channel.
        ChannelListAdapter.bouquet = intent.getIntExtra("bouquet", 0);
        ChannelListAdapter.channelPos = intent.getIntExtra("channelPos", 0);
        EPGData epgData = ((MyApplication) getApplicationContext()).epgMultiData.get(ChannelListAdapter.bouquet);
        setTitle(epgData.getChannel(ChannelListAdapter.channelPos).getName());

        mAdapter = new ChannelListAdapter();
        mAdapter.channelEvents = epgData.getEvents(ChannelListAdapter.channelPos);
        mRecyclerView = findViewById(R.id.channelList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        // Starts the list at the index UtilitiesHelper finds for the current time in this channel.
        mRecyclerView.scrollToPosition(UtilitiesHelper.getProgramPosition(epgData, ChannelListAdapter.channelPos, System.currentTimeMillis()));

        loadBanner(intent.getStringExtra("consentStatus"));
    }

    /**
     * As on the main screen: the banner stays hidden until it loads, and only a PERSONALIZED
     * consent gets a plain request.
     */
    private void loadBanner(String consentStatus) {
        adView = new AdView(this);
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getResources().getConfiguration().screenWidthDp));
        adView.setAdUnitId(Utils.admobID[Utils.appType]);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.adLayout)).addView(adView);

        AdRequest.Builder request = new AdRequest.Builder();
        // A null status, when the intent has no consentStatus extra, also fails this test and so
        // gets the "npa" extra for a non-personalized request.
        if (!ConsentStatus.PERSONALIZED.toString().equals(consentStatus)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adView.loadAd(request.build());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns whatever the adapter reports as handled for the chosen item id.
        return mAdapter.onItemSelected(item.getItemId(), this, mRecyclerView);
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before the activity goes away; onCreate created it, so it is
        // set by now.
        adView.destroy();
        super.onDestroy();
    }
}
