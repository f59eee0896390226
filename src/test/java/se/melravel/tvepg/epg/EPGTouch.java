package se.melravel.tvepg.epg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import se.melravel.tvepg.epg.domain.EPGEvent;

/** Touches a view as a finger does, and finds the place of a show or channel in the grid. */
public class EPGTouch {

    /** Scrolls the middle of an event's box into view, then taps or long-presses it. */
    public static void event(EPG epg, int channel, EPGEvent event, boolean longPress) {
        // Middle of the show, measured in grid coordinates.
        int x = epg.getXFrom(event.getStart() / 2 + event.getEnd() / 2);
        // 10 px below the row's top keeps the point inside the row.
        int y = epg.getTopFrom(channel) + 10;
        // Centres the point so it lies neither under the channel column nor outside the view.
        epg.scrollTo(x - epg.getWidth() / 2, y - epg.getHeight() / 2);
        // Touches use view coordinates, so the scroll is subtracted.
        touch(epg, x - epg.getScrollX(), y - epg.getScrollY(), longPress);
    }

    /** Taps a channel's logo in the channel column. */
    public static void channel(EPG epg, int channel) {
        // x = 5 falls inside the channel column at the left.
        touch(epg, 5, epg.getTopFrom(channel) + 10 - epg.getScrollY(), false);
    }

    /** Taps the reset control at the bottom right. */
    public static void reset(EPG epg) {
        // 10 px in from the bottom-right corner.
        touch(epg, epg.getWidth() - 10, epg.getHeight() - 10, false);
    }

    public static void touch(View view, float x, float y, boolean longPress) {
        // Down and up share this down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of held time is longer than the long-press timeout, so the release counts as a
        // long press rather than a tap.
        if (longPress)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Drags a finger across the view by dx, dy. */
    public static void drag(View view, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves 50 ms apart, each a quarter further. For example, dx = -100 moves to -25,
        // -50, -75 and -100, then releases there.
        for (int step = 1; step <= 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
