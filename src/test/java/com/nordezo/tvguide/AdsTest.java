/*
 * Runs the main screen under Robolectric, with the Harness server rule around each test, and
 * checks the ad flow: the consent form and what each answer does to the banner, an interstitial
 * between channel taps, the blank drawer entry that reloads ads, the info screen's consent change,
 * and the analytics hit on each resume. The main looper is driven by hand, so settle and
 * runOneTask decide when queued work runs.
 */
package com.nordezo.tvguide;

import static com.nordezo.tvguide.Harness.app;
import static com.nordezo.tvguide.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import se.melravel.tvepg.epg.EPG;
import se.melravel.tvepg.epg.EPGTouch;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Rule
    public final Harness.ServerRule server = new Harness.ServerRule();


    private static AdView banner(Activity activity) {
        // Null until the activity has added its banner to adLayout.
        return (AdView) ((LinearLayout) activity.findViewById(R.id.adLayout)).getChildAt(0);
    }

    /** Waits for the consent form and presses one of its buttons. */
    private static void consent(int button) throws InterruptedException {
        // The isShowing check makes this wait for a form that is actually on screen, not one still
        // being built.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private static MainActivity startAndConsent(int button) throws InterruptedException {
        MainActivity activity = Harness.startMain().get();
        consent(button);
        // Gives the work queued by the answer 100 ms of looper time.
        settle(Duration.ofMillis(100));
        return activity;
    }

    private static void settle(Duration time) {
        // Advances the paused main looper's clock by the given time and runs every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void consentIsAskedOnceAndTheBannerShowsOnlyWhenLoaded() throws Exception {
        MainActivity activity = Harness.startMain().get();
        consent(DialogInterface.BUTTON_NEGATIVE);
        assertNull(banner(activity));
        // runOneTask steps queued tasks one at a time, so the banner is caught right after it is
        // added and before it has loaded.
        while (banner(activity) == null)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.GONE, banner(activity).getVisibility());
        settle(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, banner(activity).getVisibility());
        assertEquals("Ad (non-personalized)", banner(activity).getText().toString());
        assertEquals("stub-banner-unit", banner(activity).getAdUnitId());

        // A second start reuses the stored answer: only one form is ever shown, and the banner is
        // non-personalized straight away.
        MainActivity again = Harness.startMain().get();
        waitUntil(() -> banner(again) != null && banner(again).getVisibility() == View.VISIBLE);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Ad (non-personalized)", banner(again).getText().toString());
    }

    @Test
    public void anInterstitialCanComeBetweenChannelTapsAndTheChannelScreenFollowsIt() throws Exception {
        MainActivity activity = startAndConsent(DialogInterface.BUTTON_POSITIVE);
        EPG epg = activity.findViewById(R.id.epg);
        Dialog ad = null;
        // An interstitial does not come on every tap, so up to 40 taps on channel 2 are made; each
        // tap without one must open the channel screen at position 2.
        for (int tap = 0; tap < 40 && ad == null; tap++) {
            EPGTouch.channel(epg, 2);
            settle(Duration.ofSeconds(1));
            if (ShadowDialog.getLatestDialog().isShowing())
                ad = ShadowDialog.getLatestDialog();
            else
                assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("channelPos", -1));
        }
        // While the interstitial is up, the channel screen has not been started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        settle(Duration.ofMillis(100));
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, channel.getIntExtra("channelPos", -1));
        // The positive answer given at start is passed on as the consent status.
        assertEquals("PERSONALIZED", channel.getStringExtra("consentStatus"));
    }

    @Test
    public void elevenTapsOnTheEmptyDrawerEntryReloadTheAdsTenSecondsLater() throws Exception {
        MainActivity activity = startAndConsent(DialogInterface.BUTTON_POSITIVE);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Entry 5 is blank, so nothing in the drawer shows that the taps are being counted.
        assertEquals("", drawer.getItemAtPosition(5));
        for (int tap = 0; tap < 10; tap++)
            shadowOf(drawer).performItemClick(5);
        assertEquals(View.VISIBLE, banner(activity).getVisibility());
        shadowOf(drawer).performItemClick(5);
        // The eleventh tap hides the banner, and it comes back between 9 and 11 seconds later.
        assertEquals(View.GONE, banner(activity).getVisibility());
        settle(Duration.ofSeconds(9));
        assertEquals(View.GONE, banner(activity).getVisibility());
        settle(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, banner(activity).getVisibility());
    }

    @Test
    public void infoScreenInTheThemeReopensTheConsentFormAndReportsTheChange() throws Exception {
        // Stored before start so that the screens open dark.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("darkTheme", true).commit();
        MainActivity activity = startAndConsent(DialogInterface.BUTTON_NEGATIVE);
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(4);
        Intent request = shadowOf(activity).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, request).setup().get();
        TypedValue light = new TypedValue();
        info.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        // isLightTheme resolving to 0 shows that the info screen took the dark theme from the
        // request.
        assertEquals(0, light.data);

        info.findViewById(R.id.gdprButton).performClick();
        consent(DialogInterface.BUTTON_POSITIVE);
        settle(Duration.ofMillis(100));
        info.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        Intent result = shadowOf(info).getResultIntent();
        assertTrue(result.getBooleanExtra("Consent changed", false));
        // Until the result reaches the main screen, its banner still follows the first, negative
        // answer.
        assertEquals("Ad (non-personalized)", banner(activity).getText().toString());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        settle(Duration.ofMillis(100));
        // Delivering the result is what makes the main screen request a personalized banner.
        assertEquals("Ad (personalized)", banner(activity).getText().toString());
    }

    @Test
    public void eachResumeSendsTheMainScreenHit() throws Exception {
        ActivityController<MainActivity> controller = Harness.startMain();
        // The first hit comes from starting the screen and the second from resuming it.
        assertEquals(1, app().getDefaultTracker().hits.size());
        controller.pause().resume();
        assertEquals(2, app().getDefaultTracker().hits.size());
        Map<String, String> hit = app().getDefaultTracker().hits.get(1);
        // &cd and &t are the Measurement Protocol keys for the screen name and the hit type.
        assertEquals("Main Screen Android", hit.get("&cd"));
        assertEquals("screenview", hit.get("&t"));
    }
}
