/*
 * Schedules, stores and restores reminders for TV programs. Reminders are kept as a JSON array
 * under the "markedPrograms" shared preference, one object per reminder with bouquet, channelId,
 * channelName, time, type, title and markId. The markId is also the request code of the alarm's
 * PendingIntent, which is how a later cancel finds the same alarm. The chooser dialog cancels and
 * deletes the old reminder, then setNotificationFromEvent derives a markId and calls
 * setNotification to arm AlarmManager and append the entry. loadMarkedEventsFromSharedPrefs then
 * prunes past one-time entries and flags the matching EPG events.
 */
package com.nordezo.tvguide;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.melravel.tvepg.epg.EPG;
import se.melravel.tvepg.epg.EPGData;
import se.melravel.tvepg.epg.domain.EPGEvent;

public class UtilitiesHelper {

    /**
     * Repeat codes stored in each entry's "type" field. Their order matters: type >
     * cNotificationOnce is read as repeating, and the dialog's list index maps straight onto these
     * values.
     */
    public static int cNotificationNone = 0;
    public static int cNotificationOnce = 1;
    public static int cNotificationDaily = 2;
    public static int cNotificationWeekly = 3;

    /**
     * Builds a PendingIntent with the same target class and request code as scheduleNotification,
     * so AlarmManager treats it as equal and drops that alarm. Intent extras play no part in this
     * match. Any error is logged and not thrown.
     */
    public static void cancelNotification(Context context, int notificationId) {
        Intent intent = new Intent(context, NotificationPublisher.class);
        intent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            Log.e("Programa","AlarmManager update was not canceled. " + e.toString());
        }
    }

    /**
     * delay is an absolute epoch time in ms, as RTC_WAKEUP expects, not an offset.
     * FLAG_UPDATE_CURRENT swaps the extras of an existing PendingIntent with the same
     * notificationId, so rescheduling replaces the notification. A repeat value outside 1 to 3,
     * including cNotificationNone, schedules nothing.
     */
    public static void scheduleNotification(Notification notification, long delay, Context context, int repeat, int notificationId) {
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (repeat == cNotificationOnce) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
        } else if (repeat == cNotificationDaily) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, delay, AlarmManager.INTERVAL_DAY, pendingIntent);
        } else if (repeat == cNotificationWeekly) {
            // Weekly interval: 7 × 86,400,000 = 604,800,000 ms.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, delay, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        }
    }

    public static Notification getNotification(String title, String content, Context context) {

        // On Android 8.0 and later, a notification only appears if a channel with this id has been
        // created.
        String channelId = "tvguidegrNotification";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(content);

        // Chooses the small icon by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_live_tv_black_24dp);
        } else {
            builder.setSmallIcon(R.drawable.tv_kitkat);
        }

        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentIntent(pendingIntent);
        Notification mNotification = builder.build();

        // FLAG_AUTO_CANCEL removes the notification from the shade once it is tapped.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        return mNotification;
    }


    /**
     * Hands the program to whichever calendar app handles the intent. From API 14 it uses the
     * CalendarContract insert action. Older devices get an edit intent with the legacy event MIME
     * type and plain extra names.
     */
    public static void addEventToCalendar(String title, String description, long startMillis, long endMillis, Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            context.startActivity(new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
                    .putExtra(CalendarContract.Events.TITLE, title));
        } else {
            Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
            calendarIntent.setType("vnd.android.cursor.item/event");
            calendarIntent.putExtra("beginTime", startMillis);
            calendarIntent.putExtra("endTime", endMillis);
            calendarIntent.putExtra("title", title);
            context.startActivity(calendarIntent);
        }
    }

    /**
     * Returns the MD5 of the US-ASCII bytes of info as lowercase hex, or an empty string if MD5 is
     * unavailable.
     */
    static String md5(String info)
    {

        MessageDigest hasher = null;
        try {
            hasher = MessageDigest.getInstance("MD5");
            hasher.update(info.getBytes(Charset.forName("US-ASCII")),0, info.length());
            byte[] result = hasher.digest();

            /*lower case hex dump*/
            BigInteger bi = new BigInteger(1,result);
            // A 16-byte digest gives the format "%032x", so leading zero bytes still appear as
            // padding. Signum 1 keeps the BigInteger non-negative.
            return  String.format("%0" + (result.length << 1) + "x", bi);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reduces the MD5 of info to a long built from the first 8 digest bytes, read big-endian
     * (ByteBuffer's default order). The other 8 bytes are ignored, and the result may be negative.
     */
    public static Long myHash(String info) {

        MessageDigest hasher = null;
        try {
            hasher = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        hasher.update(info.getBytes(Charset.forName("US-ASCII")), 0, info.length());
        byte[] result = hasher.digest();

        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.put(result);
        ((Buffer) buffer).flip(); //need flip
        return buffer.getLong();
    }

    /**
     * Linear scan for the first event on the channel whose start and end both bound time,
     * inclusive. Returns -1 if no event matches or the channel has no list. Because both ends are
     * inclusive, a time equal to one show's end and the next show's start matches the earlier
     * show. Callers add 1000 ms to land inside the later one.
     */
    public static int getProgramPosition(EPGData epgData, int channelIndex, long time) {
        List<EPGEvent> programs = epgData.getEvents(channelIndex);
        if (programs != null) {
            for (int i = 0; i < programs.size(); i++) {
                EPGEvent currentProgram = programs.get(i);
                long startTime = currentProgram.getStart();
                long endTime = currentProgram.getEnd();
                if (startTime <= time && endTime >= time) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * For each program, the time-of-day of time is moved onto that program's year, month and date.
     * The program is then tested for containment. Every day on which the slot falls inside a
     * program is collected.
     */
    public static List<Integer> getProgramsPositionsDaily(EPGData epgData, int channelIndex, long time) {
        // cal is reused for each program. calTime keeps the hour, minute, second and millisecond
        // of time while its date fields are overwritten.
        Calendar cal = new GregorianCalendar();
        Calendar calTime = new GregorianCalendar();
        calTime.setTimeInMillis(time);
        List<EPGEvent> programs = epgData.getEvents(channelIndex);
        List<Integer> result = Lists.newArrayList();
        if (programs != null) {
            for (int i = 0; i < programs.size(); i++) {
                EPGEvent currentProgram = programs.get(i);
                cal.setTimeInMillis(currentProgram.getStart());
                // Example: time is 21:00 and a program starts at 20:30 on some date. newTime
                // becomes 21:00 on that date, which matches if the program runs to at least 21:00.
                // The date comes from the start, so a show that began before midnight is never
                // tested against the slot on its second day.
                calTime.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                calTime.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                calTime.set(Calendar.DATE, cal.get(Calendar.DATE));
                long newTime = calTime.getTimeInMillis();
                long startTime = currentProgram.getStart();
                long endTime = currentProgram.getEnd();
                if (startTime <= newTime && endTime >= newTime) {
                    result.add(i);
                }
            }
        }
        return result;
    }

    /**
     * Same as the daily search, but a program is first required to start on the same weekday as
     * time. That leaves one candidate date per week. weekday is read before the loop, because
     * calTime's date is overwritten inside it.
     */
    public static List<Integer> getProgramsPositionsWeekly(EPGData epgData, int channelIndex, long time) {
        Calendar cal = new GregorianCalendar();
        Calendar calTime = new GregorianCalendar();
        calTime.setTimeInMillis(time);
        int weekday = calTime.get(Calendar.DAY_OF_WEEK);
        List<EPGEvent> programs = epgData.getEvents(channelIndex);
        List<Integer> result = Lists.newArrayList();
        if (programs != null) {
            for (int i = 0; i < programs.size(); i++) {
                EPGEvent currentProgram = programs.get(i);
                cal.setTimeInMillis(currentProgram.getStart());
                int programWeekday = cal.get(Calendar.DAY_OF_WEEK);
                if (weekday == programWeekday) {
                    calTime.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                    calTime.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                    calTime.set(Calendar.DATE, cal.get(Calendar.DATE));
                    long newTime = calTime.getTimeInMillis();
                    long startTime = currentProgram.getStart();
                    long endTime = currentProgram.getEnd();
                    if (startTime <= newTime && endTime >= newTime) {
                        result.add(i);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Re-arms AlarmManager for every stored entry that is still due. It passes saveToShared false,
     * so the stored list is left as it is. A malformed entry ends the loop there, since the
     * JSONException is caught outside it; entries before it stay scheduled.
     */
    public static void setAllNotifications(Context context) {

        long currentTime = new Date().getTime();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String favDataString = sharedPref.getString("markedPrograms", "[]");
            JSONArray fav = new JSONArray(favDataString);

            for (int i = 0; i < fav.length(); i++) {
                JSONObject item = fav.getJSONObject(i);
                long time = item.getLong("time");
                int type = item.getInt("type");
                int markId = item.getInt("markId");
                // Daily and weekly types stay active even when their stored time is in the past.
                if (time >= currentTime || type > cNotificationOnce) {
                    // Moves a past repeating time forward by whole periods until it is not before
                    // now, keeping its time of day. Example: a daily entry stored 2.5 days ago
                    // moves forward 3 days, to half a day from now.
                    if (time < currentTime && type == cNotificationDaily)
                        while (time < currentTime) {
                            time += AlarmManager.INTERVAL_DAY;
                        }
                    else if (time < currentTime && type == cNotificationWeekly) {
                        while (time < currentTime) {
                            time += AlarmManager.INTERVAL_DAY * 7;
                        }
                    }
                    int bouquet = item.getInt("bouquet");
                    String title = item.getString("title");

                    // optString accepts entries stored without channelName instead of throwing.
                    setNotification(context, markId, type, time, bouquet, item.getString("channelId"), title, item.optString("channelName", ""), false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the marks in every bouquet, then replays the stored entries onto EPG events. It
     * rewrites the store with only the live entries, dropping one-time entries whose time has
     * passed. It returns early when no EPG data is loaded.
     */
    public static void loadMarkedEventsFromSharedPrefs(MyApplication theapp) {

        if (theapp.epgMultiData == null) return;

        for (int i = 0; i < theapp.epgMultiData.size(); i++) {
            EPGData epg = theapp.epgMultiData.get(i);
            epg.unmarkAllEvents();
        }

        long currentTime = new Date().getTime();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(theapp);
        try {
            String favDataString = sharedPref.getString("markedPrograms", "[]");
            JSONArray fav = new JSONArray(favDataString);
            JSONArray newFav = new JSONArray();

            for (int i = 0; i < fav.length(); i++) {
                JSONObject item = fav.getJSONObject(i);
                long time = item.getLong("time");
                int type = item.getInt("type");
                int markId = item.getInt("markId");
                // Same liveness rule as setAllNotifications: a future time, or any repeating type.
                if (time >= currentTime || type > cNotificationOnce) {
                    newFav.put(item);
                    int bouquet = item.getInt("bouquet");
                    String channelId = item.getString("channelId");
                    // bouquet indexes epgMultiData. Entries for a bouquet or channel that is not
                    // loaded are kept in the store but mark nothing.
                    if (bouquet < theapp.epgMultiData.size()) {
                        EPGData epg = theapp.epgMultiData.get(bouquet);
                        int channelIndex = epg.getChannelFromId(channelId);
                        if (channelIndex >= 0) {
                            // Repeating entries flag every matching airing in the loaded guide. A
                            // one-time entry flags at most one event.
                            if (type == cNotificationDaily) {
                                // The one-second offset moves past a boundary where one show ends
                                // exactly as the next starts, so containment picks the show
                                // starting at time.
                                List<Integer> programPositions = getProgramsPositionsDaily(epg, channelIndex, time + 1000);
                                for (int j = 0; j < programPositions.size(); j++) {
                                    epg.getEvent(channelIndex, programPositions.get(j)).setMarked(type);
                                    epg.getEvent(channelIndex, programPositions.get(j)).setMarkId(markId);
                                }
                            } else if (type == cNotificationWeekly) {
                                List<Integer> programPositions = getProgramsPositionsWeekly(epg, channelIndex, time + 1000);
                                for (int j = 0; j < programPositions.size(); j++) {
                                    epg.getEvent(channelIndex, programPositions.get(j)).setMarked(type);
                                    epg.getEvent(channelIndex, programPositions.get(j)).setMarkId(markId);
                                }
                            } else {
                                int programPosition = getProgramPosition(epg, channelIndex, time + 1000);
                                if (programPosition >= 0) {
                                    epg.getEvent(channelIndex, programPosition).setMarked(type);
                                    epg.getEvent(channelIndex, programPosition).setMarkId(markId);
                                }
                            }
                        }
                    }
                }
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("markedPrograms", newFav.toString());
            // commit writes synchronously, so the pruned list is stored before the method returns.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the stored list without any entry whose markId matches, removing every duplicate.
     * Storage is left untouched when no EPG data is loaded. Only the stored entry goes; callers
     * cancel the alarm themselves with cancelNotification.
     */
    public static void deleteNotificationFromSharedPrefs(MyApplication theapp, int markId) {
        if (theapp.epgMultiData == null) return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(theapp);
        try {
            String favDataString = sharedPref.getString("markedPrograms", "[]");
            JSONArray fav = new JSONArray(favDataString);
            JSONArray newFav = new JSONArray();

            for (int i = 0; i < fav.length(); i++) {
                JSONObject item = fav.getJSONObject(i);
                if (markId != item.getInt("markId")) {
                    newFav.put(item);
                }
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("markedPrograms", newFav.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the entry in place of any stored one with the same markId.
     */
    public static void addNotificationToShared(Context context, int bouquet, String channelId, String channelName, Long milliSeconds, int repeatType, String title, int markId) {
        // The application context must be a MyApplication for this cast to succeed.
        deleteNotificationFromSharedPrefs((MyApplication) context.getApplicationContext(), markId);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String favDataString = sharedPref.getString("markedPrograms", "[]");
            JSONArray fav = new JSONArray(favDataString);
            JSONObject item = new JSONObject();
            item.put("bouquet", bouquet);
            item.put("channelId", channelId);
            item.put("channelName", channelName);
            item.put("time", milliSeconds);
            item.put("type",repeatType);
            item.put("title",title);
            item.put("markId", markId);
            // The new entry goes at the end. Its time is the alarm time, already rolled forward
            // for repeating types.
            fav.put(item);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("markedPrograms", fav.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats milliseconds as HH:mm in the default time zone for the notification text. It
     * schedules the notification under markId and appends the entry only when saveToShared is
     * true. setAllNotifications passes false so the entries it reads are not duplicated.
     */
    public static void setNotification(Context context, int markId, int repeatType, long milliseconds, int bouquet, String channelId, String title, String channelName, Boolean saveToShared) {
        SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm");
        Date date = new Date(milliseconds);
        String strDate = sdfDate.format(date);

        Notification notification = getNotification(title, context.getString(R.string.sStartsAt) + " " + strDate + " - " + channelName, context);

        scheduleNotification(notification, milliseconds, context, repeatType, markId);
        if (saveToShared) {
            addNotificationToShared(context, bouquet, channelId, channelName, milliseconds, repeatType, title, markId);
        }
    }

    /**
     * Derives markId from a time key, the bouquet and channelId. The same slot on the same channel
     * therefore always yields the same id, and scheduling it again replaces the earlier alarm
     * through FLAG_UPDATE_CURRENT.
     */
    public static void setNotificationFromEvent(Context context, int repeatType, EPGEvent selectedEvent, int bouquet, String channelId, String channelName) {
        // PARAMETERS: context,
        // 1=once 2=every day 3=every week
        // event to be notified
        // name-alias to distinguish channels
        // real name of the channel for readability
        long milliseconds = selectedEvent.getStart();
        long currentTime = new Date().getTime();
        String strDate = "";
        if (repeatType == cNotificationOnce) {
            // A one-time reminder for a show that has already started is dropped silently.
            if (milliseconds < currentTime) return;
            // D is SimpleDateFormat's day in year. This makes one-time keys differ from day to day
            // and from the plain HH:mm keys used by repeating marks.
            SimpleDateFormat sdfDate = new SimpleDateFormat("DHH:mm");
            Date date = new Date(milliseconds);
            strDate = sdfDate.format(date);
        } else {
            // Rolls the start forward to the next airing at or after now, as setAllNotifications
            // does.
            if (milliseconds < currentTime && repeatType == cNotificationDaily)
                while (milliseconds < currentTime) {
                    milliseconds += AlarmManager.INTERVAL_DAY;
                }
            else if (milliseconds < currentTime && repeatType == cNotificationWeekly) {
                while (milliseconds < currentTime) {
                    milliseconds += AlarmManager.INTERVAL_DAY * 7;
                }
            }
            // Repeating keys use only HH:mm, so daily and weekly reminders for the same slot share
            // a key and therefore a markId.
            SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm");
            Date date = new Date(milliseconds);
            strDate = sdfDate.format(date);
        }

        // Example key: "21:00_0_abc". A long modulo Integer.MAX_VALUE lies between -2147483646 and
        // 2147483646, so checkedCast cannot throw, though the id may be negative.
        int markId = Ints.checkedCast(myHash(strDate + "_" + bouquet + "_" + channelId) % Integer.MAX_VALUE);

        setNotification(context, markId, repeatType, milliseconds, bouquet, channelId, selectedEvent.getTitle(), channelName, true);
    }

    /**
     * Offers none/once/daily/weekly, or none/daily/weekly for a show that has started, with the
     * event's current mark preselected. OK with an item above 0 replaces the reminder; OK on the
     * first item removes it. Both paths reload the marks and refresh epg and mAdapter when they
     * are present.
     */
    public static void SelectNotificationTypeDialog(final Context context, View view, final EPG epg, final RecyclerView.Adapter mAdapter, final EPGEvent currentEvent, final int currentBouquet, final String currentChannelId, final String currentChannelName) {

        // A one-element array lets the anonymous listener change the choice, since captured locals
        // must be effectively final.
        final int[] selectedItem = {-1};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_live_tv_black_24dp);
         builder.setTitle(R.string.sNotificationFrequency);

        // A show counts as past once its start is not after now, the same test
        // setNotificationFromEvent uses for one-time reminders.
        final boolean pastEvent = currentEvent.getStart() <= new Date().getTime();
        int selected = currentEvent.getMarked();

        CharSequence[] a;

        if (pastEvent) {
            // no one-time option is offered for a past event, so the marked index shifts down by one
            if (selected >= 1) selected -= 1;
            // Example: a started show marked daily (2) preselects index 1, which is "daily" in
            // this list. One marked once (1) preselects index 0.
            a  = new CharSequence[] {
                    context.getString(R.string.sNoNotification),
                    context.getString(R.string.sNotificationFrequencyDaily),
                    context.getString(R.string.sNotificationFrequencyWeekly)
            };
        } else {
            a  = new CharSequence[] {
                    context.getString(R.string.sNoNotification),
                    context.getString(R.string.sNotificationFrequencyOnce),
                    context.getString(R.string.sNotificationFrequencyDaily),
                    context.getString(R.string.sNotificationFrequencyWeekly)
            };
        }

        // Seeds the choice, so pressing OK without tapping keeps the current type and recreates
        // that reminder.
        selectedItem[0] = selected;

        builder.setSingleChoiceItems(a, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedIndex) {
                selectedItem[0] = selectedIndex;
            }
        })
                // Set the action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Index 0 is the no-notification item in both lists.
                        if (selectedItem[0] > 0) {

                            int repeatType = selectedItem[0];
                            // This undoes the past-event shift so that repeatType matches the
                            // cNotification constants.
                            if (pastEvent && selectedItem[0] > 0)  repeatType = selectedItem[0] + 1;

                            // A new type replaces the show's current reminder.
                            UtilitiesHelper.cancelNotification(context, currentEvent.getMarkId());
                            // The old alarm and entry must go first. The new markId can differ,
                            // for example between once and daily, and the old alarm would
                            // otherwise keep firing.
                            UtilitiesHelper.deleteNotificationFromSharedPrefs((MyApplication) context.getApplicationContext(), currentEvent.getMarkId());
                            UtilitiesHelper.setNotificationFromEvent(context, repeatType, currentEvent, currentBouquet, currentChannelId, currentChannelName);

                            MyApplication theapp = (MyApplication) context.getApplicationContext();
                            // Reloading rebuilds every event's marked type and markId from the
                            // store, so the views show the new state.
                            UtilitiesHelper.loadMarkedEventsFromSharedPrefs(theapp);

                            if (epg != null)
                                epg.redraw();
                            if (mAdapter != null)
                                mAdapter.notifyDataSetChanged();

                            String repeatText = "";

                            if (repeatType == cNotificationOnce) repeatText = context.getString(R.string.sOnce);
                            else if (repeatType == cNotificationDaily) repeatText = context.getString(R.string.sDaily);
                            else if (repeatType == cNotificationWeekly) repeatText = context.getString(R.string.sWeekly);

                            Snackbar snackbar = Snackbar.make(view, context.getString(R.string.sYouWillBeNotifiedFor) + " " + currentEvent.getTitle() + " " + repeatText, Snackbar.LENGTH_SHORT);
                            View sbView = snackbar.getView();
                            // Request a color primary from the current theme
                            TypedValue typedValue = new TypedValue();
                            context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
                            // typedValue.data holds the resolved color when colorPrimary resolves
                            // to a color value.
                            sbView.setBackgroundColor(typedValue.data);
                            snackbar.show();

                        } else {

                            // Uses the event's markId as set by the last
                            // loadMarkedEventsFromSharedPrefs.
                            UtilitiesHelper.cancelNotification(context, currentEvent.getMarkId());
                            UtilitiesHelper.deleteNotificationFromSharedPrefs((MyApplication) context.getApplicationContext(), currentEvent.getMarkId());
                            UtilitiesHelper.loadMarkedEventsFromSharedPrefs((MyApplication) context.getApplicationContext());

                            if (epg != null)
                                epg.redraw();
                            if (mAdapter != null)
                                mAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
                    // Cancel leaves every mark and alarm unchanged.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
