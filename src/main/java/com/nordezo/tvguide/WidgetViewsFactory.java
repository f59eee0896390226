/*
 * Supplies the rows of a home-screen widget's list, built from programme guide data split into
 * bouquets. onDataSetChanged fills epgMultiData, either by downloading it when the saved copy is
 * over a day old or by reading the Gson cache in shared preferences. getCount and getViewAt then
 * read that list. Each widget instance keeps its own bouquet, theme and size choices in shared
 * preferences, under keys ending in its widget id, and the readers reset stored values that are
 * out of range. The list is a header row, then one row per channel of the selected bouquet, then a
 * footer row of settings buttons.
 */
package com.nordezo.tvguide;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import se.melravel.tvepg.epg.EPGData;
import se.melravel.tvepg.epg.domain.EPGChannel;
import se.melravel.tvepg.epg.domain.EPGEvent;
import se.melravel.tvepg.epg.misc.EPGDataImpl;

public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	/**
	 * Holds one EPGData per bouquet. It starts empty and is replaced by onDataSetChanged, so until
	 * then getCount reports only the header row.
	 */
	List<EPGData> epgMultiData = Lists.newArrayList();

	protected List<EPGData> downloadEpgData() {
		MyDataService mds = new MyDataService();
		List<EPGData> ret = Lists.newArrayList();
		ArrayList<String> bouquetNames = Lists.newArrayList();
		ArrayList<String> bouquetImgUrls = Lists.newArrayList();
		// getMultiData is handed two empty lists, and the loop below relies on it filling them in
		// step with its result, so that index i gives the name and image URL of bouquet i.
		List<Map<EPGChannel, List<EPGEvent>>> epgData = mds.getMultiData(bouquetNames, bouquetImgUrls);

		for (int i = 0; i < epgData.size(); i++) {
			ret.add(new EPGDataImpl(epgData.get(i), bouquetNames.get(i), bouquetImgUrls.get(i)));
		}
		return ret;
	}

	/**
	 * Theme tables are indexed by the value from readTheme (0 to 2) and give the row background
	 * and first-line text colour as ARGB.
	 */
	int[] themes_back = { 0x60000000, 0xFFFFFFFF, 0xFF000000 };
	int[] themes_text1FontColor = { 0xFFFFFFFF, 0xFF606060, 0xFFFFFFFF };
	private Context ctxt = null;
	private int appWidgetId;

	public WidgetViewsFactory(Context ctxt, Intent intent) {
		this.ctxt = ctxt;
		// The id falls back to INVALID_APPWIDGET_ID when the intent lacks it, and it is appended
		// to every preference key so that widgets keep separate settings.
		this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		int bouquet = readBouquet();
		if (epgMultiData != null && epgMultiData.size() > bouquet && epgMultiData.get(bouquet) != null)
			return epgMultiData.get(bouquet).getChannelCount() + 2;
		return 1;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		int bouquet = readBouquet();
		if (position == 0) {
			RemoteViews row = new RemoteViews(ctxt.getPackageName(), R.layout.widgetrowsettings);
			row.setImageViewResource(R.id.update, R.drawable.ic_refresh_white_24dp);
			Intent clickupdate = new Intent(ctxt, TvAppWidget.class);
			Bundle extras = new Bundle();
			extras.putString("what", "refresh_click");
			extras.putInt("appWidgetID", appWidgetId);
			clickupdate.putExtras(extras);
			// Fill-in intents only carry extras and are merged into the pending-intent template
			// set on the collection view. The "what" extra tells TvAppWidget which button was
			// pressed.
			row.setOnClickFillInIntent(R.id.update, clickupdate);

			Intent clicknextbouquet = new Intent(ctxt, TvAppWidget.class);
			Bundle extras2 = new Bundle();
			extras2.putString("what", "bouquet_click");
			extras2.putInt("appWidgetID", appWidgetId);
			clicknextbouquet.putExtras(extras2);
			row.setOnClickFillInIntent(R.id.nextBouquet, clicknextbouquet);

			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
			String date = df.format(new Date());
			row.setTextViewText(R.id.title, date);
			if (epgMultiData != null && epgMultiData.size() > bouquet && epgMultiData.get(bouquet) != null) {
				try {
					String bouquetImgUrl = epgMultiData.get(bouquet).getBouquetImgUrl();
					// Only URLs longer than ten characters are fetched. Picasso's get() loads the
					// image synchronously, and if it fails the layout's own image stays.
					if (bouquetImgUrl != null && bouquetImgUrl.length() > 10) {
						Bitmap b = Picasso.with(ctxt).load(bouquetImgUrl).get();
						row.setImageViewBitmap(R.id.nextBouquet, b);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return row;
		} else if (epgMultiData == null || epgMultiData.size() == 0 || bouquet >= epgMultiData.size()
				|| epgMultiData.get(bouquet) == null) {
			return null;
		} else if (position == epgMultiData.get(bouquet).getChannelCount() + 1) {
			RemoteViews row = new RemoteViews(ctxt.getPackageName(), R.layout.widgetrowsettings2);

			row.setImageViewResource(R.id.theme, R.drawable.ic_color_lens_white_24dp);
			row.setImageViewResource(R.id.size, R.drawable.ic_format_size_white_24dp);

			Intent clicktheme = new Intent(ctxt, TvAppWidget.class);
			Bundle extras = new Bundle();
			extras.putString("what", "theme_click");
			extras.putInt("appWidgetID", appWidgetId);
			clicktheme.putExtras(extras);
			row.setOnClickFillInIntent(R.id.theme, clicktheme);

			Intent clicksize = new Intent(ctxt, TvAppWidget.class);
			Bundle extras2 = new Bundle();
			extras2.putString("what", "size_click");
			extras2.putInt("appWidgetID", appWidgetId);
			clicksize.putExtras(extras2);
			row.setOnClickFillInIntent(R.id.size, clicksize);

			// Stamps the weekday and time at which this footer was built.
			row.setTextViewText(R.id.updatedtext, new SimpleDateFormat("EEEE HH:mm").format(new Date()));

			return row;
		}
		// Channel rows start after the header, so position 1 maps to channel 0.
		int channelPosition = position - 1;

		RemoteViews row = new RemoteViews(ctxt.getPackageName(), R.layout.widgetrow);
		int usedTheme = readTheme();
		int textSize = readSize();
		int text1FontColor = themes_text1FontColor[usedTheme];

		int backgroundColor = themes_back[usedTheme];
		row.setInt(R.id.widgetrowid, "setBackgroundColor", backgroundColor);
		row.setTextColor(R.id.text1, text1FontColor);

		// Size 0 uses the larger text sizes, and any other value uses the smaller ones.
		if (textSize == 0) {
			row.setTextViewTextSize(R.id.time1, TypedValue.COMPLEX_UNIT_SP, 20);
			row.setTextViewTextSize(R.id.text1, TypedValue.COMPLEX_UNIT_SP, 20);
			row.setTextViewTextSize(R.id.time2, TypedValue.COMPLEX_UNIT_SP, 18);
			row.setTextViewTextSize(R.id.text2, TypedValue.COMPLEX_UNIT_SP, 18);
		} else {
			row.setTextViewTextSize(R.id.time1, TypedValue.COMPLEX_UNIT_SP, 16);
			row.setTextViewTextSize(R.id.text1, TypedValue.COMPLEX_UNIT_SP, 16);
			row.setTextViewTextSize(R.id.time2, TypedValue.COMPLEX_UNIT_SP, 14);
			row.setTextViewTextSize(R.id.text2, TypedValue.COMPLEX_UNIT_SP, 14);
		}

		// A channel index out of range gets a styled row with no guide content.
		if (epgMultiData == null || epgMultiData.size() <= bouquet || epgMultiData.get(bouquet) == null
				|| channelPosition >= epgMultiData.get(bouquet).getChannelCount()) {
			return row;
		}
		EPGChannel epgChannel = epgMultiData.get(bouquet).getChannel(channelPosition);
		List<EPGEvent> events = epgMultiData.get(bouquet).getEvents(channelPosition);
		int eventCounter = 0;
		long time = System.currentTimeMillis();
		EPGEvent currentEvent = null;
		// find the event running right now
		while (eventCounter < events.size()) {
			// Both bounds are strict, so an event starting at exactly this millisecond is not
			// taken as running. The first match wins.
			if (events.get(eventCounter).getStart() < time && events.get(eventCounter).getEnd() > time) {
				currentEvent = events.get(eventCounter);
				break;
			}
			eventCounter++;
		}
		// eventCounter reaches events.size() only when no event is running, and then all four
		// texts are blanked.
		if (eventCounter < events.size()) {
			currentEvent = epgMultiData.get(bouquet).getEvent(channelPosition, eventCounter);
			String title = currentEvent.getTitle();
			DateFormat timeFormat = new SimpleDateFormat("HH:mm");
			String startTime = timeFormat.format(new Date(currentEvent.getStart()));
			row.setTextViewText(R.id.time1, startTime);
			row.setTextViewText(R.id.text1, title);
			// This is the percent of the running event that has elapsed. With start 20:00, end
			// 21:00 and now 20:15 it is 15*100/60 = 25.
			row.setProgressBar(R.id.progress_bar, 100,
					Math.round((time - currentEvent.getStart()) * 100 / (currentEvent.getEnd() - currentEvent.getStart())), false);
			// The list entry after the running event is shown as the next programme.
			eventCounter++;
			if (eventCounter < events.size()) {
				currentEvent = epgMultiData.get(bouquet).getEvent(channelPosition, eventCounter);
				title = currentEvent.getTitle();
				startTime = timeFormat.format(new Date(currentEvent.getStart()));
				row.setTextViewText(R.id.time2, startTime);
				row.setTextViewText(R.id.text2, title);
			} else {
				row.setTextViewText(R.id.time2, "");
				row.setTextViewText(R.id.text2, "");
			}
		} else {
			row.setTextViewText(R.id.time1, "");
			row.setTextViewText(R.id.text1, "");
			row.setTextViewText(R.id.time2, "");
			row.setTextViewText(R.id.text2, "");
		}
		try {
			// The channel logo is fetched synchronously. An IOException is only printed, and the
			// row is returned without the logo.
			Bitmap b = Picasso.with(ctxt).load(epgChannel.getImageURL()).get();
			row.setImageViewBitmap(R.id.image1, b);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Carries the channel and bouquet indexes so that the click handler can tell which row was
		// tapped.
		Intent clickchannel = new Intent();
		Bundle extras2 = new Bundle();
		extras2.putString("what", "channel_click");
		extras2.putInt("channel", channelPosition);
		extras2.putInt("bouquet", bouquet);
		clickchannel.putExtras(extras2);
		row.setOnClickFillInIntent(R.id.widgetrowid, clickchannel);
		return row;
	}

	private int readBouquet() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		// Defaults to bouquet 0. A stored index at or beyond the loaded bouquet count is reset to
		// 0 and committed, which also happens while no data is loaded.
		int bouquet = prefs.getInt("bouquet_w" + appWidgetId, 0);
		if (bouquet >= epgMultiData.size()) {
			bouquet = 0;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("bouquet_w" + appWidgetId, bouquet);
			editor.commit();
		}
		return bouquet;
	}

	private int readTheme() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		// Defaults to theme 1. Values at or above the table length are reset to 0 and saved.
		int usedTheme = prefs.getInt("theme_w" + appWidgetId, 1);
		if (usedTheme >= themes_back.length) {
			usedTheme = 0;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("theme_w" + appWidgetId, usedTheme);
			editor.commit();
		}
		return usedTheme;
	}

	private int readSize() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		// Defaults to 1, the smaller text. Values above 1 are reset to 0 and saved.
		int usedSize = prefs.getInt("size_w" + appWidgetId, 1);
		if (usedSize > 1) {
			usedSize = 0;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("size_w" + appWidgetId, usedSize);
			editor.commit();
		}
		return usedSize;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// This matches the three layouts built in getViewAt: the header, the footer and the
		// channel row.
		return 3;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		long lastUpdate = prefs.getLong("lastSavedEpg", 0);
		// Downloads when the last successful save is more than 24 hours (86,400,000 ms) old. The
		// default of 0 forces a download on the first run.
		boolean doUpdate = (System.currentTimeMillis() - lastUpdate) > 24 * 60 * 60 * 1000;
		if (doUpdate) {
			Log.d("programa", "Downloading data for widget");
			epgMultiData = downloadEpgData();
			// An empty download is neither cached nor timestamped, so the next call downloads
			// again.
			if (epgMultiData.size() > 0) {
				SharedPreferences.Editor editor = prefs.edit();
				Gson gson = new Gson();
				String epgString = gson.toJson(epgMultiData);
				editor.putString("epgMultiData", epgString);
				editor.putLong("lastSavedEpg", System.currentTimeMillis());
				editor.commit();
			}
		} else {
			Gson gson = new Gson();
			String epgString = prefs.getString("epgMultiData", "");
			// If there is no cached string, epgMultiData keeps what it held before.
			if (!epgString.equals("")) {
				// The concrete type ArrayList<EPGDataImpl> is given because Gson cannot construct
				// instances of the EPGData interface.
				Type type = new TypeToken<ArrayList<EPGDataImpl>>() {
				}.getType();
				epgMultiData = gson.fromJson(epgString, type);
				Log.d("programa", "Got widget data from cache");
			}
		}
	}
}
