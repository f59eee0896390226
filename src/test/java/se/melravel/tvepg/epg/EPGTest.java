/*
 * Robolectric tests, run with native graphics, for the EPG view: setUp puts the view in an
 * activity and gives it an EPGDataImpl of three channels with six back-to-back 20-minute shows
 * each, placed around the current time. A click listener records each callback as a string in
 * calls, so one test can check both the order and the arguments of the callbacks. The tests drive
 * the view through EPGTouch, read its scroll offsets and the colours of drawn pixels, and send the
 * data through Gson and back. All times are offsets from now, which is fixed for each test
 * instance.
 */
package se.melravel.tvepg.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.melravel.tvepg.epg.domain.EPGChannel;
import se.melravel.tvepg.epg.domain.EPGEvent;
import se.melravel.tvepg.epg.misc.EPGDataImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EPGTest {
    /**
     * One show lasts 20 minutes: 20 * 60000 = 1,200,000 ms.
     */
    private static final long SHOW = 20 * 60000;
    /**
     * JUnit makes a new instance for each test, so each test has its own now, and setUp and the
     * assertions share it.
     */
    private final long now = System.currentTimeMillis();
    private final List<String> calls = new ArrayList<>();
    private EPG epg;
    private EPGDataImpl data;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        epg = new EPG(activity, null);
        activity.setContentView(epg);
        Map<EPGChannel, List<EPGEvent>> map = new LinkedHashMap<>();
        for (int c = 0; c < 3; c++) {
            List<EPGEvent> events = new ArrayList<>();
            for (int e = 0; e < 6; e++)
                events.add(new EPGEvent(now + (e - 1) * SHOW, now + e * SHOW, "show " + c + e, "about " + c + e, 0));
            // The LinkedHashMap keeps insertion order, so channel index c is the channel named
            // "ch" + c.
            map.put(new EPGChannel("http://127.0.0.1:9/logo" + c + ".png", "ch" + c, "id" + c), events);
        }
        data = new EPGDataImpl(map, "bouquet", "http://127.0.0.1:9/bouquet.png");
        epg.setEPGData(data);
        epg.setEPGClickListener(new EPGClickListener() {
            public void onEventLongClicked(int channel, int event, EPGEvent epgEvent) {
                calls.add("long " + channel + " " + event + " " + epgEvent.getTitle());
            }

            public void onEventClicked(int channel, int event, EPGEvent epgEvent) {
                calls.add("click " + channel + " " + event + " " + epgEvent.getTitle());
            }

            public void onChannelClicked(int channel, EPGChannel epgChannel) {
                calls.add("channel " + channel + " " + epgChannel.getName());
            }

            public void onResetButtonClicked() {
                calls.add("reset");
            }
        });
        // Runs the tasks queued so far on Robolectric's paused main looper before the grid is
        // recalculated.
        shadowOf(Looper.getMainLooper()).idle();
        epg.recalculateAndRedraw(false);
    }

    @Test
    public void tapsAndLongPressesReachTheListenerWithTheirIndexes() {
        EPGTouch.event(epg, 2, data.getEvent(2, 1), false);
        EPGTouch.event(epg, 1, data.getEvent(1, 3), true);
        EPGTouch.channel(epg, 1);
        EPGTouch.reset(epg);
        // The expected list below has only four entries, so this tap near the top must reach no
        // callback.
        EPGTouch.touch(epg, epg.getWidth() / 2f, 5, false);
        assertEquals(Arrays.asList("click 2 1 show 21", "long 1 3 show 13", "channel 1 ch1", "reset"), calls);
    }

    @Test
    public void scrollsAndRecalculatingScrollsBackToNow() {
        int nowScrollX = epg.getScrollX();
        // The now position sits 72 px plus a quarter of the rest of the width from the left edge.
        // A 400 px wide view gives 72 + 328 / 4 = 154.
        assertEquals(72 + (epg.getWidth() - 72) / 4, epg.getXFrom(now) - nowScrollX);
        EPGTouch.drag(epg, -100, 0);
        // Moving the finger 100 px left scrolls the content 100 px right, give or take 10 px.
        assertEquals(nowScrollX + 100, epg.getScrollX(), 10);
        epg.recalculateAndRedraw(true);
        // The test waits one second of looper time before checking that the scroll is back at now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(nowScrollX, epg.getScrollX());
        EPGTouch.drag(epg, -100000, 0);
        // Scrolling stops where the end of the last show (now + 5 * SHOW) meets the right edge of
        // the view.
        assertEquals(epg.getXFrom(now + 5 * SHOW) - epg.getWidth(), epg.getScrollX());
    }

    @Test
    public void drawsRunningAndMarkedShowsAndTheTheme() {
        // The middle of event 2 (now + SHOW to now + 2 * SHOW), in view coordinates. running is
        // the middle of event 1, which contains now.
        int x = epg.getXFrom(now + SHOW * 3 / 2) - epg.getScrollX();
        int running = epg.getXFrom(now + SHOW / 2) - epg.getScrollX();
        // Only rows 0 to 2 exist, so 20 px below the top of row 3 is empty background.
        int empty = epg.getTopFrom(3) + 20;
        // Marks the row-0 show under x. The pixel 4 px above row 1 must then have the marker
        // colour, while the same point above row 2 must not.
        data.getEvent(0, 2).setMarked(1);
        Bitmap light = draw();
        assertEquals(0xFFE0E0E0, light.getPixel(x, empty));
        assertEquals(0xFFFFFFFF, light.getPixel(x, epg.getTopFrom(1) + 20));
        assertEquals(0xFFBBDEFB, light.getPixel(running, epg.getTopFrom(1) + 20));
        assertEquals(0xFFFF6F00, light.getPixel(x, epg.getTopFrom(1) - 4));
        assertNotEquals(0xFFFF6F00, light.getPixel(x, epg.getTopFrom(2) - 4));
        epg.toggleTheme();
        assertEquals(0xFF121212, draw().getPixel(x, empty));
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(epg.getWidth(), epg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting the canvas by the scroll offset puts the visible part at the bitmap's origin,
        // so pixel positions match the view coordinates used above.
        canvas.translate(-epg.getScrollX(), -epg.getScrollY());
        epg.draw(canvas);
        return bitmap;
    }

    @Test
    public void dataGoesThroughGsonAndFindsAndUnmarksItsEvents() {
        data.getEvent(1, 2).setMarked(3);
        data.getEvent(1, 2).setMarkId(42);
        // Wrapping the data in a list and reading it back with a TypeToken for
        // ArrayList<EPGDataImpl> tests deserialization into a generic list.
        String json = new Gson().toJson(Arrays.asList(data));
        List<EPGDataImpl> back = new Gson().fromJson(json, new TypeToken<ArrayList<EPGDataImpl>>() {
        }.getType());
        EPGData copy = back.get(0);
        assertEquals("bouquet", copy.getBouquetName());
        assertEquals("http://127.0.0.1:9/bouquet.png", copy.getBouquetImgUrl());
        assertEquals(3, copy.getChannelCount());
        assertEquals("ch2", copy.getChannel(2).getName());
        assertEquals("http://127.0.0.1:9/logo2.png", copy.getChannel(2).getImageURL());
        assertEquals("about 12", copy.getEvent(1, 2).getDescription());
        // Event 2 starts at now + (2 - 1) * SHOW.
        assertEquals(now + SHOW, copy.getEvent(1, 2).getStart());
        assertEquals(3, copy.getEvent(1, 2).getMarked());
        assertEquals(42, copy.getEvent(1, 2).getMarkId());

        assertEquals(2, copy.getChannelFromId("id2"));
        // An id that no channel has gives -1.
        assertEquals(-1, copy.getChannelFromId("id9"));
        copy.unmarkAllEvents();
        assertEquals(0, copy.getEvent(1, 2).getMarked());
        assertEquals(0, copy.getEvent(1, 2).getMarkId());
    }
}
