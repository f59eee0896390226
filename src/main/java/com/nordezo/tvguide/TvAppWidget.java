/*
 * Runs the home-screen widget whose list rows come from WidgetService. onUpdate binds each
 * widget's list to that service and gives it a click template that broadcasts back to this class.
 * onReceive handles that broadcast by reading the "what" extra. A channel click opens MainActivity
 * at that channel, and a refresh reloads the lists of every widget. Bouquet, theme and size clicks
 * add one to a per-widget counter in the default SharedPreferences, under keys ending with the
 * widget id, and then reload that widget's list so its factory can read the new value.
 */
package com.nordezo.tvguide;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class TvAppWidget extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Builds views for each widget id the system passes, and can be called for several widgets
        // at once.
        for (int i = 0; i < appWidgetIds.length; i++) {

            Intent intent = new Intent(context, WidgetService.class); // Intent to Remote View Service
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intents differing only in extras count as equal, so putting the intent's own URI in
            // its data makes each widget's service intent distinct and gives each widget its own
            // list source.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            remoteViews.setRemoteAdapter(R.id.listview, intent);//set adapter to the list view, WidgetService is the service which should provide the RemoteViewsFactory

            Intent clickIntent = new Intent(context, TvAppWidget.class); // Broadcast when user clicks on one item of the list view
            clickIntent.setAction("com.nordezo.tvguide.list.item.click");
            // The click intent gets the same URI-as-data treatment, so each widget's pending
            // intent stays separate even though every one uses request code 0.
            clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

            clickIntent.putExtra("ID", appWidgetIds[i]);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that already
            // exists; each row's fill-in intent adds its own extras, such as "what", on top of
            // this template.
            PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setPendingIntentTemplate(R.id.listview, clickPendingIntentTemplate);

            // Tells the list's factory to reload its data, so an update also refreshes the rows
            // and not only the layout.
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.listview);
            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);

        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the click action set in onUpdate is handled here; the extras read below come from
        // the tapped row's fill-in intent merged into the template.
        if ("com.nordezo.tvguide.list.item.click".equals(intent.getAction())) {                         // Get data set as an extra in the Intent [list item]

            final String what = intent.getStringExtra("what");  // what is clicked
            if(what.equals("channel_click")) {
                int bouquet = intent.getIntExtra("bouquet", -1);
                int channel = intent.getIntExtra("channel", -1);

                // A missing channel extra defaults to -1, and then nothing is opened.
                if (channel >= 0) {
                    Intent mainApp = new Intent(context, MainActivity.class);
                    mainApp.putExtra("wChannel", channel);
                    mainApp.putExtra("wBouquet", bouquet);
                    // NEW_TASK is required to start an activity from a receiver's non-activity
                    // context.
                    mainApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mainApp);
                }
            } else  if(what.equals("refresh_click")) {
                final ComponentName appWidget = new ComponentName(context, TvAppWidget.class);
                final int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(appWidget);
                // Returns early when no widgets are placed, which also skips super.onReceive.
                if (appWidgetIds == null || appWidgetIds.length == 0)
                    return;
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listview);
            } else  if(what.equals("bouquet_click")) {
                int appWidgetID = intent.getIntExtra("appWidgetID", -1);
                if (appWidgetID >= 0) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Counters only increase: the bouquet counter starts at 0 and its first tap
                    // stores 1, while theme and size start at 1 and their first tap stores 2.
                    int bouquet = preferences.getInt("bouquet_w"+appWidgetID, 0);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("bouquet_w"+appWidgetID, bouquet+1);
                    // commit() writes synchronously, so the new value is stored before the reload
                    // below makes the factory read it.
                    editor.commit();
                    AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetID, R.id.listview);
                }
            } else  if(what.equals("theme_click")) {
                int appWidgetID = intent.getIntExtra("appWidgetID", -1);
                if (appWidgetID >= 0) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    int theme = preferences.getInt("theme_w"+appWidgetID, 1);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("theme_w"+appWidgetID, theme + 1);
                    editor.commit();
                    AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetID, R.id.listview);
                }
            } else  if(what.equals("size_click")) {
                int appWidgetID = intent.getIntExtra("appWidgetID", -1);
                if (appWidgetID >= 0) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    int size = preferences.getInt("size_w"+appWidgetID, 1);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("size_w"+appWidgetID, size + 1);
                    editor.commit();
                    AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetID, R.id.listview);
                }
            }
        }

        // Passes every broadcast on to the base class, which turns the standard widget broadcasts
        // into calls such as onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
