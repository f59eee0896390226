/*
 * Checks what a show in the grid or the channel screen leads to: the tap dialog with web look-ups,
 * calendar and description, the long-press menu, reminders with their frequencies, alarms,
 * notifications, entries stored under "markedPrograms", rearming after boot and the marks in the
 * channel list. startMain launches through Harness and caches the first bouquet, the grid and the
 * index of the show now running on the grid's second channel, so tests pick running or running +
 * 1. Every tap or choice is followed by settle, which advances the main looper 100 ms, so dialogs,
 * alarms and snackbars exist before the asserts read them through Robolectric's shadows.
 */
package com.nordezo.tvguide;

import static com.nordezo.tvguide.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.melravel.tvepg.epg.EPG;
import se.melravel.tvepg.epg.EPGData;
import se.melravel.tvepg.epg.EPGTouch;
import se.melravel.tvepg.epg.domain.EPGEvent;

@RunWith(RobolectricTestRunner.class)
public class ShowActionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    /**
     * These are the app's default preferences, where reminders are kept as one JSON array string.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    @Rule
    public final Harness.ServerRule server = new Harness.ServerRule();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EPG epg;
    private EPGData guide;
    /**
     * Index of the show running now on channel 1. running + 1 is the next show, which has not
     * started, and running has.
     */
    private int running;


    private void startMain() throws Exception {
        controller = Harness.startMain();
        activity = controller.get();
        epg = activity.findViewById(R.id.epg);
        guide = app().epgMultiData.get(0);
        // getProgramPosition finds the show on channel 1 whose time covers the current moment.
        running = UtilitiesHelper.getProgramPosition(guide, 1, System.currentTimeMillis());
    }

    /** Taps or long-presses a show of the grid's second channel and returns what opens. */
    private Dialog show(int index, boolean longPress) {
        // The show is looked up in the same bouquet the grid shows, on its second channel (index
        // 1).
        EPGTouch.event(epg, 1, guide.getEvent(1, index), longPress);
        settle();
        // This returns the latest dialog even if the touch opened none, and one test relies on
        // that to prove a long-press did nothing.
        return ShadowDialog.getLatestDialog();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ListView list(Dialog dialog) {
        // Accepts either the appcompat or the framework AlertDialog and returns its list, whose
        // rows are the menu items.
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
    }

    private static List<String> items(Dialog dialog) {
        List<String> items = new ArrayList<>();
        // The texts are collected in row order, so tests can compare whole menus as lists.
        for (int i = 0; i < list(dialog).getCount(); i++)
            items.add(list(dialog).getItemAtPosition(i).toString());
        return items;
    }

    private static void choose(Dialog dialog, int index) {
        // The shadow's item click runs the list's click listener as a user tap would.
        shadowOf(list(dialog)).performItemClick(index);
        settle();
    }

    /** Picks a frequency in the open reminder dialog and confirms it. */
    private static void remind(int index) {
        // Choosing a row only checks it, and the positive button applies it. Indexes follow the
        // shown rows, so the same index is a different frequency when "Once" is missing.
        AlertDialog frequency = (AlertDialog) ShadowDialog.getLatestDialog();
        choose(frequency, index);
        frequency.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private Intent started() {
        // This consumes the queued start, and null means nothing was started since the last call.
        return shadowOf(activity).getNextStartedActivity();
    }

    private JSONArray stored() throws Exception {
        // The default "[]" gives an empty array when nothing is stored.
        return new JSONArray(preferences.getString("markedPrograms", "[]"));
    }

    /** Stores reminders of bouquet 0 as the app keeps them, each {time, type}, ids counting from 0. */
    private void store(String channelId, long[][] times) throws Exception {
        // reminder[0] is the time in ms and reminder[1] the type. markId is the array's length
        // before the put, so ids run 0, 1, 2. commit writes at once, so the next start reads them.
        JSONArray reminders = new JSONArray();
        for (long[] reminder : times)
            reminders.put(new JSONObject().put("bouquet", 0).put("channelId", channelId).put("title", "Show")
                    .put("time", reminder[0]).put("type", reminder[1]).put("markId", reminders.length()));
        preferences.edit().putString("markedPrograms", reminders.toString()).commit();
    }

    @Test
    public void tapOnAShowOffersLookUpsCalendarAndDescription() throws Exception {
        startMain();
        EPGEvent show = guide.getEvent(1, running + 1);
        Dialog dialog = show(running + 1, false);
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // The title is the start in HH:mm of the device zone in brackets, then the show's title,
        // for example "[21:30] News".
        assertEquals("[" + new SimpleDateFormat("HH:mm").format(new Date(show.getStart())) + "] " + show.getTitle(), title.getText().toString());
        assertEquals(Arrays.asList("Search on Google", "Search on IMDb", "Search on YouTube", "Search on Wikipedia",
                "Add to calendar", "Set reminder", show.getDescription()), items(dialog));

        // Row i is a web search whose query is queries[i] followed by the title, and the first row
        // adds no site filter.
        String[] queries = {"", "site:imdb.com ", "site:youtube.com ", "site:wikipedia.com "};
        for (int i = 0; i < queries.length; i++) {
            // A new dialog is opened for each row.
            choose(show(running + 1, false), i);
            Intent search = started();
            assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
            assertEquals(queries[i] + show.getTitle(), search.getStringExtra(SearchManager.QUERY));
        }
        // Row 4 starts a calendar insert on the events URI carrying the show's start, end and
        // title.
        choose(show(running + 1, false), 4);
        Intent calendar = started();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals(show.getStart(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(show.getEnd(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals(show.getTitle(), calendar.getStringExtra(CalendarContract.Events.TITLE));
        // Row 6 is the description, and choosing it starts nothing.
        choose(show(running + 1, false), 6);
        assertNull(started());
    }

    @Test
    public void longPressOnAShowOpensTheContextMenu() throws Exception {
        startMain();
        Dialog menu = show(running + 1, true);
        // The long-press menu has the tap dialog's rows without the description.
        assertEquals(Arrays.asList("Search on Google", "Search on IMDb", "Search on YouTube", "Search on Wikipedia",
                "Add to calendar", "Set reminder"), items(menu));
        choose(menu, 2);
        assertEquals("site:youtube.com " + guide.getEvent(1, running + 1).getTitle(), started().getStringExtra(SearchManager.QUERY));
        // Row 5 opens the frequency dialog, which has four rows because the show has not started.
        choose(show(running + 1, true), 5);
        Dialog frequency = ShadowDialog.getLatestDialog();
        assertEquals(4, items(frequency).size());

        // the widget's channel tap names a bouquet that isn't loaded: the long-press does nothing
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("wBouquet", 5));
        // The long-press opened nothing, so the latest dialog is still the earlier frequency
        // dialog.
        assertSame(frequency, show(running + 1, true));
    }

    @Test
    public void aOnceReminderIsScheduledMarkedPostedAndEditedAndNoneRemovesIt() throws Exception {
        startMain();
        EPGEvent show = guide.getEvent(1, running + 1);
        choose(show(running + 1, false), 5);
        assertEquals(Arrays.asList("None", "Once", "Every day", "Every week"), items(ShadowDialog.getLatestDialog()));
        // Row 1 is Once: one alarm at the show's start with no repeat interval, the show marked 1,
        // and type 1 stored.
        remind(1);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(show.getStart(), alarm.triggerAtTime);
        assertEquals(0, alarm.interval);
        assertEquals(1, guide.getEvent(1, running + 1).getMarked());
        assertEquals(1, stored().getJSONObject(0).getInt("type"));
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("You will be reminded of " + show.getTitle() + " once", snackbar.getText().toString());

        // Sending the alarm's pending intent, as the alarm service would, posts a notification on
        // the app's channel with the show's title.
        alarm.operation.send();
        settle();
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("tvguidegrNotification", notification.getChannelId());
        assertEquals(show.getTitle(), notification.extras.getString(Notification.EXTRA_TITLE));

        Dialog dialog = show(running + 1, false);
        assertEquals("Edit reminder", items(dialog).get(5));
        choose(dialog, 5);
        // Editing opens the frequency dialog with the current choice, Once, already checked.
        assertEquals(1, list(ShadowDialog.getLatestDialog()).getCheckedItemPosition());
        // Row 2 is Every day, which replaces the old alarm and entry instead of adding, so one
        // alarm and one entry remain, repeating daily.
        remind(2);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().interval);
        assertEquals(1, stored().length());
        assertEquals(UtilitiesHelper.cNotificationDaily, guide.getEvent(1, running + 1).getMarked());

        choose(show(running + 1, false), 5);
        // Row 0 is None, which cancels the alarm, clears the mark and removes the stored entry.
        remind(0);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, guide.getEvent(1, running + 1).getMarked());
        assertEquals(0, stored().length());
    }

    @Test
    public void aStartedShowOffersNoOnceAndRepeatsDaily() throws Exception {
        startMain();
        // This show has started, so Once is left out, three rows remain, and row 1 is Every day.
        choose(show(running, false), 5);
        assertEquals(Arrays.asList("None", "Every day", "Every week"), items(ShadowDialog.getLatestDialog()));
        remind(1);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The first ring is the next day's start, so a show that began at 20:00 today rings at
        // 20:00 tomorrow.
        assertEquals(guide.getEvent(1, running).getStart() + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime);
        assertEquals(UtilitiesHelper.cNotificationDaily, guide.getEvent(1, running).getMarked());
    }

    @Test
    public void aReminderReplacesTheStoredOneOfItsSlotAndOnceRemindersOnTwoDaysStayApart() throws Exception {
        startMain();
        EPGEvent show = guide.getEvent(1, running + 1);
        long day = AlarmManager.INTERVAL_DAY;
        // A weekly reminder on the same channel a day earlier falls on another weekday, so today's
        // show stays unmarked after reloading.
        UtilitiesHelper.setNotificationFromEvent(activity, UtilitiesHelper.cNotificationWeekly,
                new EPGEvent(show.getStart() - day, show.getEnd() - day, show.getTitle(), "", 0), 0, "chan2", "Channel Two");
        UtilitiesHelper.loadMarkedEventsFromSharedPrefs(app());
        assertEquals(0, guide.getEvent(1, running + 1).getMarked());
        choose(show(running + 1, false), 5);
        // The daily reminder on today's show shares the weekly one's channel and time of day, so
        // it replaces it and one entry with the daily type remains.
        remind(2);
        assertEquals(1, stored().length());
        assertEquals(UtilitiesHelper.cNotificationDaily, stored().getJSONObject(0).getInt("type"));

        Calendar time = Calendar.getInstance();
        time.add(Calendar.MONTH, 1);
        // The 10th exists in every month, and adding a day stays in the same month.
        time.set(Calendar.DAY_OF_MONTH, 10);
        // Two Once reminders at the same time on the 10th and the 11th are both kept because their
        // days differ, which gives three entries and three alarms.
        for (int days = 0; days < 2; days++, time.add(Calendar.DATE, 1))
            UtilitiesHelper.setNotificationFromEvent(activity, UtilitiesHelper.cNotificationOnce,
                    new EPGEvent(time.getTimeInMillis(), time.getTimeInMillis() + day / 24, "Show", "", 0), 0, "chan2", "Channel Two");
        assertEquals(3, stored().length());
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void repeatingRemindersStoredInAnEarlierYearStillMarkTheirShows() throws Exception {
        startMain();
        Calendar lastYear = Calendar.getInstance();
        lastYear.setTimeInMillis(guide.getEvent(1, running + 1).getStart());
        lastYear.add(Calendar.YEAR, -1);
        // 52 weeks is 364 days, so the weekly entry keeps the next show's weekday. The daily entry
        // is the following show's start one year earlier.
        long weeksAgo = guide.getEvent(1, running + 2).getStart() - 52 * 7 * AlarmManager.INTERVAL_DAY;
        store("chan2", new long[][] {{lastYear.getTimeInMillis(), 2}, {weeksAgo, 3}});
        // The relaunch reads the stored entries into the new guide's marks. The marks show that
        // repeating entries match the shows even though their stored dates are past.
        startMain();
        assertEquals(UtilitiesHelper.cNotificationDaily, guide.getEvent(1, running + 1).getMarked());
        assertEquals(UtilitiesHelper.cNotificationWeekly, guide.getEvent(1, running + 2).getMarked());
    }

    @Test
    public void deleteAllRemindersFromTheDrawerAfterConfirming() throws Exception {
        startMain();
        UtilitiesHelper.setNotificationFromEvent(activity, UtilitiesHelper.cNotificationWeekly, guide.getEvent(1, running), 0, "chan2", "Channel Two");
        // Reloading applies the stored entry to the loaded guide, so the show is marked before the
        // delete.
        UtilitiesHelper.loadMarkedEventsFromSharedPrefs(app());
        // Drawer row 3 asks for confirmation, and only the positive button clears the alarms,
        // marks and stored entries.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(3);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, guide.getEvent(1, running).getMarked());
        assertEquals(0, stored().length());
    }

    @Test
    public void bootRearmsStoredRemindersButNotPassedOnes() throws Exception {
        long now = System.currentTimeMillis();
        long hour = 3600000;
        // The entries are a Once reminder one hour ahead, a Once reminder one hour past, and an
        // Every day reminder one hour past.
        store("chan1", new long[][] {{now + hour, 1}, {now - hour, 1}, {now - hour, 2}});
        // The boot broadcast runs the app's receiver. The past Once entry is not rearmed, and the
        // past daily one moves to now - 1 h + 24 h.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(now + hour, scheduled.get(0).triggerAtTime);
        assertEquals(now - hour + AlarmManager.INTERVAL_DAY, scheduled.get(1).triggerAtTime);
    }

    @Test
    public void channelTapListsItsShowsWithTheRunningOneAndReminderMarks() throws Exception {
        startMain();
        EPGTouch.channel(epg, 1);
        // The intent the channel tap queued builds the screen, so it carries the same extras the
        // app passes.
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, started()).setup().get();
        settle();
        assertEquals("Channel Two", channel.getTitle().toString());
        RecyclerView list = channel.findViewById(R.id.channelList);
        // Adapter positions follow the channel's event indexes, so position running is the show on
        // now.
        ChannelListAdapter.ViewHolder now = (ChannelListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(running);
        ChannelListAdapter.ViewHolder next = (ChannelListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(running + 1);
        assertEquals(guide.getEvent(1, running).getTitle(), now.mTitle.getText().toString());
        // The running row's line colour differs from the next row's.
        assertEquals(0xFFFF6F00, ((ColorDrawable) now.mLine.getBackground()).getColor());
        assertEquals(0xFF1565C0, ((ColorDrawable) next.mLine.getBackground()).getColor());

        // A row tap opens the show dialog, where row 5 and then Once set a reminder on the next
        // show.
        next.itemView.performClick();
        choose(ShadowDialog.getLatestDialog(), 5);
        remind(1);
        // The holder is fetched again after the change so the check reads the rebound row.
        next = (ChannelListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(running + 1);
        assertEquals("\u25EF", next.mMark.getText().toString());
        assertEquals(guide.getEvent(1, running + 1).getStart(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        // The long click opens the context menu, whose row 3 is the Wikipedia search.
        next.itemView.performLongClick();
        settle();
        choose(ShadowDialog.getLatestDialog(), 3);
        assertEquals("site:wikipedia.com " + guide.getEvent(1, running + 1).getTitle(),
                shadowOf(channel).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
    }
}
