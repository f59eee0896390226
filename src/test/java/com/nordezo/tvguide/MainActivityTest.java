/*
 * Drives MainActivity under Robolectric against the guide server the rule starts for each test,
 * covering the guide load and its cache, the retry text, bouquet switching, the theme toggle, the
 * settings read and the grid's reset. Each launch goes through Harness.startMain, which clears the
 * app's guide and waits until a new one is set, so asserts run only after a load has ended, even a
 * failed one that leaves an empty list. The chosen bouquet is read back by bouquetOfChannelTap
 * from the intent a channel tap starts, and WidgetTest reuses that helper.
 */
package com.nordezo.tvguide;

import static com.nordezo.tvguide.Harness.app;
import static com.nordezo.tvguide.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import se.melravel.tvepg.epg.EPG;
import se.melravel.tvepg.epg.EPGTouch;
import se.melravel.tvepg.epg.domain.EPGChannel;
import se.melravel.tvepg.epg.domain.EPGEvent;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Before each test the rule starts a server and points the Utils URLs at it. After the test it
     * stops whatever server the guide field then holds, so a test that replaces the field gets the
     * new server stopped.
     */
    @Rule
    public final Harness.ServerRule server = new Harness.ServerRule();


    static Menu actionBarMenu(MainActivity activity) {
        // The support action bar is found by appcompat's action_bar id and cast to Toolbar, and
        // the bouquet submenu is read from that toolbar's menu.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * Taps the channel column's first channel, again until the grid has its data, and returns the
     * bouquet that the channel screen gets.
     */
    static int bouquetOfChannelTap(MainActivity activity) throws InterruptedException {
        // The tap sits inside the condition because the grid may not have its data yet when the
        // load ends. Each poll taps again until a start is queued.
        waitUntil(() -> {
            EPGTouch.channel((EPG) activity.findViewById(R.id.epg), 0);
            // peek leaves the intent queued, and getNextStartedActivity below consumes it, so a
            // later call only sees newer starts.
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), started.getComponent().getClassName());
        // A missing extra gives -1, which fails the callers' checks for 0 or 1.
        return started.getIntExtra("bouquet", -1);
    }

    @Test
    public void startShowsTheGuideThenUsesTheCacheWithinTheHour() throws Exception {
        MainActivity activity = Harness.startMain().get();
        assertEquals(2, app().epgMultiData.size());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals("• Free channels", drawer.getItemAtPosition(0));
        assertEquals("• Sports", drawer.getItemAtPosition(1));
        SubMenu bouquets = actionBarMenu(activity).findItem(R.id.actionChannel).getSubMenu();
        assertEquals("Sports", bouquets.getItem(1).getTitle().toString());
        // The submenu icon arrives later from the server's images path, so the test polls until it
        // has become a bitmap.
        waitUntil(() -> bouquets.getItem(1).getIcon() instanceof BitmapDrawable);
        assertEquals(0, bouquetOfChannelTap(activity));

        // With the server stopped, the second launch can only get the Sports bouquet from data the
        // first load kept.
        server.guide.stop();
        Harness.startMain();
        assertEquals("Sports", app().epgMultiData.get(1).getBouquetName());
    }

    @Test
    public void theGuideLoadsWhenTheDevicesDateIsNotTheGuides() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // The guide's day is taken in Athens, and the device is moved to a zone on another date.
        // UTC-12 is the usual choice, for example Athens 01:00 (UTC+2) is 11:00 of the previous
        // day there. When UTC-12 shares Athens' date, Kiritimati at UTC+14 is already a day ahead,
        // for example Athens 20:00 is 08:00 of the next day there.
        LocalDate guideDay = LocalDate.now(ZoneId.of("Europe/Athens"));
        String other = LocalDate.now(ZoneId.of("Etc/GMT+12")).equals(guideDay) ? "Pacific/Kiritimati" : "Etc/GMT+12";
        TimeZone.setDefault(TimeZone.getTimeZone(other));
        try {
            Harness.startMain();
            assertEquals(2, app().epgMultiData.size());
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assert fails.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void theSecondConfigurationsGuideIsInMadridTime() {
        ZoneId madrid = ZoneId.of("Europe/Madrid");
        // Nanos are dropped because the show time in the string keeps only seconds.
        LocalDateTime now = LocalDateTime.now(madrid).withNano(0);
        String guide = "[{name: 'B', imgurl: 'b.png', channels: [{id: 'c', name: 'C', logo: 'c.png', shows: [{when: '"
                + now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "', title: 'T', description: 'D'}]}]}]";
        ArrayList<Map<EPGChannel, List<EPGEvent>>> bouquets = new ArrayList<>();
        // appType is static and selects the second configuration, so the finally block sets it
        // back to 0 even if parsing throws.
        Utils.appType = 1;
        try {
            new MyDataService().ParseMultiData(bouquets, guide, new ArrayList(), new ArrayList());
        } finally {
            Utils.appType = 0;
        }
        // The parsed start must be the wall-clock time read in Madrid. For example, 12:00:00 in
        // Madrid in summer is 10:00:00 UTC, and reading it in any other zone shifts it by that
        // zone's offset.
        assertEquals(now.atZone(madrid).toInstant().toEpochMilli(), bouquets.get(0).values().iterator().next().get(0).getStart());
    }

    /** Counts the loads that the retry text has started. */
    private static long retries() {
        // Counts the "asking data again" lines under the "programa" tag. ShadowLog keeps the
        // test's logs, so the count rises by one per retry.
        return ShadowLog.getLogsForTag("programa").stream().filter(log -> log.msg.equals("asking data again")).count();
    }

    @Test
    public void withoutConnectionTheRetryTextLoadsAgain() throws Exception {
        // With no server the first load fails, and startMain still returns because the guide is
        // set to an empty list.
        server.guide.stop();
        MainActivity activity = Harness.startMain().get();
        TextView retry = activity.findViewById(R.id.noConnectionText);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(0, app().epgMultiData.size());

        retry.performClick();
        waitUntil(() -> retries() == 1 && retry.getVisibility() == View.VISIBLE);
        // Two more seconds of looper time must neither start another load nor leave the text
        // faded, so the alpha stays 1 and the count stays 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(1f, retry.getAlpha(), 0f);
        assertEquals(1, retries());

        // The new server is stored in the rule so that after() stops it, and startServer also
        // points the URLs at its address.
        server.guide = Harness.startServer();
        retry.performClick();
        waitUntil(() -> app().epgMultiData.size() == 2);
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(0, bouquetOfChannelTap(activity));
    }

    @Test
    public void bouquetSwitchesFromTheSubmenuAndTheDrawerAndSurvivesRotation() throws Exception {
        ActivityController<MainActivity> controller = Harness.startMain();
        MainActivity activity = controller.get();
        Menu menu = actionBarMenu(activity);
        // Performs the bouquet action as a tap would, then picks the submenu's second item.
        menu.performIdentifierAction(R.id.actionChannel, 0);
        MenuBuilder bouquets = (MenuBuilder) menu.findItem(R.id.actionChannel).getSubMenu();
        bouquets.performItemAction(bouquets.getItem(1), 0);
        assertEquals(1, bouquetOfChannelTap(activity));

        // Drawer rows 0 and 1 are the bouquets. The last click leaves bouquet 1 chosen, so the
        // recreated activity must keep it.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(0);
        assertEquals(0, bouquetOfChannelTap(activity));
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(1);

        assertEquals(1, bouquetOfChannelTap(controller.recreate().get()));
    }

    @Test
    public void themeTogglesFromTheDrawerAndIsKept() throws Exception {
        MainActivity activity = Harness.startMain().get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals("Dark theme", drawer.getItemAtPosition(2));
        // Row 2 toggles the theme, its label switches to the other theme, and the choice is saved
        // under "darkTheme".
        shadowOf(drawer).performItemClick(2);
        assertTrue(((EPG) activity.findViewById(R.id.epg)).dark_theme);
        assertEquals("Light theme", drawer.getItemAtPosition(2));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("darkTheme", false));

        // A fresh launch reads the saved choice, so the grid starts dark, and row 2 turns it back.
        activity = Harness.startMain().get();
        assertTrue(((EPG) activity.findViewById(R.id.epg)).dark_theme);
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(2);
        assertFalse(((EPG) activity.findViewById(R.id.epg)).dark_theme);
    }

    @Test
    public void appSettingsAreReadAtMostEveryTwelveMinutesKeptAndABrokenOneLeavesTheAppGoing() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());
        Harness.startMain();
        // The first launch reads the settings file from the server and stores the read time in
        // seconds under "checkTime". The ad and consent ids come from that file.
        waitUntil(() -> preferences.getLong("checkTime", 0) > 0);
        assertEquals("stub-banner-unit", Utils.admobID[0]);
        assertEquals("stub-interstitial-unit", Utils.admobInterID[0]);
        assertEquals("stub-publisher", Utils.consentPublisherId[0]);

        // checkTime is in seconds, so this is 660 s ago, which is under the twelve-minute limit,
        // so no read happens.
        long elevenMinutesAgo = System.currentTimeMillis() / 1000 - 11 * 60;
        preferences.edit().putLong("checkTime", elevenMinutesAgo).commit();
        Utils.admobID[0] = "YOUR_ADMOB_BANNER_ID";
        Harness.startMain();
        // The launch is judged finished once a second dialog in total has been shown.
        waitUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals(elevenMinutesAgo, preferences.getLong("checkTime", 0));
        // Without a new read the id still returns to the value first read, so the read settings
        // are kept and applied on launch.
        assertEquals("stub-banner-unit", Utils.admobID[0]);

        // 780 s ago passes the limit, but the update URL now names the guide file rather than a
        // settings file. checkTime stays unchanged and the guide still loads two bouquets.
        preferences.edit().putLong("checkTime", elevenMinutesAgo - 120).commit();
        Utils.updateUrlString[0] = server.guide.url() + "guide.json";
        Harness.startMain();
        waitUntil(() -> ShadowDialog.getShownDialogs().size() == 3);
        assertEquals(elevenMinutesAgo - 120, preferences.getLong("checkTime", 0));
        assertEquals(2, app().epgMultiData.size());
    }

    @Test
    public void resetControlScrollsBackToNow() throws Exception {
        EPG epg = Harness.startMain().get().findViewById(R.id.epg);
        // The starting scroll is where the grid opens after a load.
        int now = epg.getScrollX();
        EPGTouch.drag(epg, 150, 0);
        // The drag must move the grid by over 100 px so the reset has a distance to undo.
        assertTrue(epg.getScrollX() < now - 100);
        EPGTouch.reset(epg);
        // A second of looper time lets the reset's scroll run to its end before comparing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(now, epg.getScrollX());
    }
}
