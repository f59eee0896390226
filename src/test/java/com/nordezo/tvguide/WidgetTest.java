/*
 * Tests the home-screen widget. A widget is placed through the AppWidgetManager shadow,
 * WidgetService's factory is bound with its id, and rows() turns the factory's RemoteViews into
 * real views shown in the placed widget's list so taps reach their click handlers. Expected titles
 * are read from the guide the app caches as JSON under "epgMultiData", which is the data the
 * widget shows. Taps on the header and settings rows change bouquet, theme and text size, and a
 * channel row opens MainActivity on its bouquet.
 */
package com.nordezo.tvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import se.melravel.tvepg.epg.EPGData;
import se.melravel.tvepg.epg.misc.EPGDataImpl;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final Harness.ServerRule server = new Harness.ServerRule();
    private RemoteViewsService.RemoteViewsFactory factory;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // createWidget places a TvAppWidget with the widget layout and returns its id, which the
        // service intent must carry.
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(TvAppWidget.class, R.layout.widget);
        Intent bind = new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(bind);
        // The rows go into this list inside the placed widget's view, so their clicks resolve as
        // they would in the widget.
        list = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.listview);
    }

    /**
     * Has the list refreshed and its rows made off the main thread, as Android does, and shows them
     * in the placed widget's list.
     */
    private List<View> rows() throws Exception {
        // get() blocks until the factory has finished and rethrows any failure from it.
        List<RemoteViews> remote = Executors.newSingleThreadExecutor().submit(() -> {
            factory.onDataSetChanged();
            List<RemoteViews> made = new ArrayList<>();
            for (int i = 0; i < factory.getCount(); i++)
                made.add(factory.getViewAt(i));
            return made;
        }).get();
        List<View> rows = new ArrayList<>();
        for (RemoteViews row : remote) {
            // The flag makes each applied row set up its click fill-ins as a child of the list.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(context, list));
        }
        // The adapter hands back the applied views unchanged, so the test and the list hold the
        // same objects.
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.size();
            }

            public Object getItem(int position) {
                return rows.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        // Measuring and laying out at 480 × 2000 px makes the rows children of the list, so
        // indexOfChild in tap finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return rows;
    }

    /** Taps a view of a row; a tap on the whole row is an item click of the list. */
    private void tap(View row, int viewId) {
        // A row-level tap goes through the list's item click, because that is where a collection
        // row's fill-in intent fires.
        if (row.getId() == viewId)
            list.performItemClick(row, list.indexOfChild(row), 0);
        else
            row.findViewById(viewId).performClick();
        // Idling runs the broadcast or activity start that the click queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private String running(int bouquet, int channel) {
        // The cache is parsed with Gson into the same EPGDataImpl list the app saves.
        List<EPGDataImpl> cache = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("epgMultiData", ""),
                new TypeToken<ArrayList<EPGDataImpl>>() {
                }.getType());
        EPGData guide = cache.get(bouquet);
        return guide.getEvent(channel, UtilitiesHelper.getProgramPosition(guide, channel, System.currentTimeMillis())).getTitle();
    }

    @Test
    public void listsNowAndNextPerChannelAndItsSettingsTapsChangeTheRows() throws Exception {
        List<View> rows = rows();
        // There are five rows: row 0 is the date header, rows 1 to 3 are channels 0 to 2, and row
        // 4 holds the settings.
        assertEquals(5, rows.size());
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date()), text(rows.get(0), R.id.title));
        assertEquals(running(0, 1), text(rows.get(2), R.id.text1));
        assertTrue(text(rows.get(2), R.id.text2).length() > 0);
        assertTrue(((ImageView) rows.get(2).findViewById(R.id.image1)).getDrawable() instanceof BitmapDrawable);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) rows.get(2).getBackground()).getColor());
        assertEquals(16f, ((TextView) rows.get(2).findViewById(R.id.text1)).getTextSize(), 0.1);

        // With two bouquets, nextBouquet goes from 0 to 1 and then back to 0.
        tap(rows.get(0), R.id.nextBouquet);
        rows = rows();
        assertEquals(running(1, 1), text(rows.get(2), R.id.text1));
        tap(rows.get(0), R.id.nextBouquet);
        rows = rows();
        assertEquals(running(0, 1), text(rows.get(2), R.id.text1));

        // The theme tap cycles through the backgrounds, so two taps from the first give two
        // different colours.
        tap(rows.get(4), R.id.theme);
        rows = rows();
        assertEquals(0xFF000000, ((ColorDrawable) rows.get(2).getBackground()).getColor());
        tap(rows.get(4), R.id.theme);
        rows = rows();
        assertEquals(0x60000000, ((ColorDrawable) rows.get(2).getBackground()).getColor());
        tap(rows.get(4), R.id.size);
        // The size tap raises the row text from 16 to 20.
        assertEquals(20f, ((TextView) rows().get(2).findViewById(R.id.text1)).getTextSize(), 0.1);
    }

    @Test
    public void channelTapOpensTheMainScreenOnThatBouquetAlsoWhenItRuns() throws Exception {
        tap(rows().get(0), R.id.nextBouquet);
        // After switching to bouquet 1, row 3 is its third channel, so the intent names bouquet 1
        // and channel 2.
        tap(rows().get(3), R.id.widgetrowid);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("wBouquet", -1));
        assertEquals(2, open.getIntExtra("wChannel", -1));

        // Clearing the guide makes MainActivity load from scratch, as in a new process, and it
        // must still apply the intent's bouquet.
        Harness.app().epgMultiData = null;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(1, MainActivityTest.bouquetOfChannelTap(main.get()));
        // While the activity runs, switching back to bouquet 0 and tapping row 1 delivers a new
        // intent that moves the grid to bouquet 0.
        tap(rows().get(0), R.id.nextBouquet);
        tap(rows().get(1), R.id.widgetrowid);
        main.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, MainActivityTest.bouquetOfChannelTap(main.get()));
    }
}
