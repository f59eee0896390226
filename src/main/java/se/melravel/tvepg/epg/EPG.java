/*
 * Draws one EPGData as a scrollable grid in content coordinates: x grows with time from the
 * earliest start over all channels, and y grows with the channel index. getXFrom and getTopFrom
 * turn times and rows into that space. recalculateAndRedraw sets the time origin and scroll limits
 * and runs again on each size change, so setEPGData must come first for a grid to appear. The
 * overridden scrollTo clamps every drag, fling and animation. onDraw paints the shows and then the
 * fixed bars over them at the scroll offset, and onTap maps view coordinates back to a channel and
 * a show.
 */
package se.melravel.tvepg.epg;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.melravel.tvepg.epg.domain.EPGEvent;

/**
 * The programme grid: a time bar on top, a channel column on the left and one box per show, sized
 * by its start and end, with a line at the current time. It scrolls and flings both ways; taps and
 * long presses go to the EPGClickListener, and the round control at the bottom right asks to
 * scroll back to now.
 */
public class EPG extends View {

    /**
     * Public and flipped by toggleTheme; when true, onDraw takes index 1 of every palette array.
     */
    public boolean dark_theme = false;

    private static final int CHANNEL_WIDTH_DP = 72;
    private static final int ROW_HEIGHT_DP = 56;
    private static final int TIME_BAR_HEIGHT_DP = 32;
    private static final int MARGIN_DP = 2;
    private static final int RESET_SIZE_DP = 48;
    private static final int HOUR_WIDTH_DP = 240;
    private static final long HOUR = 60 * 60 * 1000;

    // Palettes, light at index 0 and dark at index 1.
    private static final int[] BACKGROUND = {0xFFE0E0E0, 0xFF121212};
    private static final int[] EVENT = {0xFFFFFFFF, 0xFF2C2C2C};
    private static final int[] EVENT_RUNNING = {0xFFBBDEFB, 0xFF0D47A1};
    private static final int[] BAR = {0xFFBDBDBD, 0xFF212121};
    private static final int[] TEXT = {0xFF212121, 0xFFEEEEEE};
    private static final int MARK = 0xFFFF6F00;
    private static final int NOW_LINE = 0xFFD50000;
    private static final int RESET = 0xFF1565C0;

    private final int channelWidth;
    private final int rowHeight;
    private final int timeBarHeight;
    private final int margin;
    private final int resetSize;
    private final long millisPerPixel;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect rect = new Rect();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Logos decoded so far, keyed by URL; a channel with no entry here gets its name drawn
     * instead.
     */
    private final Map<String, Bitmap> logos = new HashMap<>();
    // Picasso holds its targets only weakly, so they are kept here until the logos arrive.
    private final Map<String, Target> logoTargets = new HashMap<>();

    private EPGData epgData;
    private EPGClickListener clickListener;
    /**
     * Earliest start over all shows, the time drawn at x = channelWidth; only recalculateAndRedraw
     * sets it.
     */
    private long timeLowerBoundary;
    /**
     * Largest scroll offsets, computed from the view size in recalculateAndRedraw and held at 0
     * when the content fits.
     */
    private int maxScrollX;
    private int maxScrollY;

    public EPG(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        channelWidth = (int) (CHANNEL_WIDTH_DP * density);
        rowHeight = (int) (ROW_HEIGHT_DP * density);
        timeBarHeight = (int) (TIME_BAR_HEIGHT_DP * density);
        margin = (int) (MARGIN_DP * density);
        resetSize = (int) (RESET_SIZE_DP * density);
        // At density 2 an hour is 480 px, so one pixel stands for 3,600,000 / 480 = 7,500 ms; the
        // division is done in float and then truncated.
        millisPerPixel = (long) (HOUR / (HOUR_WIDTH_DP * density));
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        // This stroke width gives the time-bar ticks and the clock hands a margin's thickness.
        paint.setStrokeWidth(margin);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setEPGClickListener(EPGClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setEPGData(EPGData epgData) {
        this.epgData = epgData;
        // Starts one logo download per channel; loadLogo skips URLs already requested, so later
        // data only fetches new ones.
        for (int c = 0; c < epgData.getChannelCount(); c++)
            loadLogo(epgData.getChannel(c).getImageURL());
    }

    public void toggleTheme() {
        dark_theme = !dark_theme;
        invalidate();
    }

    public void redraw() {
        invalidate();
    }

    /**
     * Lays the grid out for the current data and scrolls so that now stands a quarter into the
     * shows' area.
     */
    public void recalculateAndRedraw(boolean withAnimation) {
        if (epgData != null && epgData.hasData()) {
            // Starting from the extremes lets the first event set both bounds.
            timeLowerBoundary = Long.MAX_VALUE;
            long timeUpperBoundary = Long.MIN_VALUE;
            for (int c = 0; c < epgData.getChannelCount(); c++) {
                for (EPGEvent event : epgData.getEvents(c)) {
                    timeLowerBoundary = Math.min(timeLowerBoundary, event.getStart());
                    timeUpperBoundary = Math.max(timeUpperBoundary, event.getEnd());
                }
            }
            // At density 2 on a 1080 px wide view, a last show ending 10 hours after the first
            // start has x = 144 + 4,800 = 4,944, so maxScrollX is 3,864.
            maxScrollX = Math.max(0, getXFrom(timeUpperBoundary) - getWidth());
            maxScrollY = Math.max(0, getTopFrom(epgData.getChannelCount()) - getHeight());
            // With the same 1080 px view and a 144 px column, (1080 - 144) / 4 = 234, so now lands
            // 234 px right of the column; scrollTo clamps this near either end.
            int nowScrollX = getXFrom(System.currentTimeMillis()) - channelWidth - (getWidth() - channelWidth) / 4;
            // Stops a running fling so it does not carry the view away from now.
            scroller.forceFinished(true);
            // The animator sets scrollX through View.setScrollX, which calls the clamping scrollTo
            // below.
            if (withAnimation)
                ObjectAnimator.ofInt(this, "scrollX", nowScrollX).setDuration(500).start();
            else
                scrollTo(nowScrollX, getScrollY());
        }
        invalidate();
    }

    /** The x of a time in the grid's content, channel column included. */
    int getXFrom(long time) {
        // Integer division truncates, so times less than one pixel apart share one x.
        return channelWidth + (int) ((time - timeLowerBoundary) / millisPerPixel);
    }

    /** The top of a channel's row in the grid's content, time bar included. */
    int getTopFrom(int channel) {
        // At density 2 the time bar is 64 px, the margin 4 and the row 112, so row 3 starts at 64
        // + 4 + 3 * 116 = 416.
        return timeBarHeight + margin + channel * (rowHeight + margin);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Keeps both offsets within 0 and the maximum; until recalculateAndRedraw has run with
        // data, both limits are 0 and nothing scrolls.
        super.scrollTo(Math.max(0, Math.min(x, maxScrollX)), Math.max(0, Math.min(y, maxScrollY)));
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Asks for another frame while the scroller still moves; each frame comes back here.
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The scroll limits and the now offset depend on the view size, so they are recomputed
        // here without animation.
        recalculateAndRedraw(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All gesture handling, including stopping a fling on touch down, goes through the
        // GestureListener.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int theme = dark_theme ? 1 : 0;
        canvas.drawColor(BACKGROUND[theme]);
        // Only the background is drawn until data is set and reports hasData.
        if (epgData == null || !epgData.hasData())
            return;
        // The canvas is already translated by the scroll, so the fixed parts are drawn at these
        // offsets to stay put on screen.
        int left = getScrollX();
        int top = getScrollY();
        int textSize = (int) paint.getTextSize();
        long now = System.currentTimeMillis();

        for (int c = 0; c < epgData.getChannelCount(); c++) {
            int rowTop = getTopFrom(c);
            for (EPGEvent event : epgData.getEvents(c)) {
                int start = getXFrom(event.getStart());
                // Cutting a margin off the end leaves a gap between back-to-back shows.
                int end = getXFrom(event.getEnd()) - margin;
                // Skips boxes wholly under the channel column or to the right of the view.
                if (end < left + channelWidth || start > left + getWidth())
                    continue;
                // The left edge is pulled in to the column's edge, so the time and title of a show
                // that began earlier stay readable.
                rect.set(Math.max(start, left + channelWidth), rowTop, end, rowTop + rowHeight);
                // A show counts as running when start <= now < end, the same half-open range that
                // onTap uses.
                paint.setColor(event.getStart() <= now && event.getEnd() > now ? EVENT_RUNNING[theme] : EVENT[theme]);
                canvas.drawRect(rect, paint);
                if (event.getMarked() > 0) {
                    paint.setColor(MARK);
                    // A strip three margins tall along the bottom of the box.
                    canvas.drawRect(rect.left, rect.bottom - 3 * margin, rect.right, rect.bottom, paint);
                }
                canvas.save();
                // Clipping keeps long titles inside their box; restore undoes it before the next
                // show.
                canvas.clipRect(rect);
                paint.setColor(TEXT[theme]);
                canvas.drawText(timeFormat.format(event.getStart()), rect.left + 2 * margin, rect.top + textSize + 2 * margin, paint);
                canvas.drawText(event.getTitle(), rect.left + 2 * margin, rect.top + 2 * textSize + 4 * margin, paint);
                canvas.restore();
            }
        }

        paint.setColor(NOW_LINE);
        // Drawn before the channel column and the time bar, which then cover any part that passes
        // under them.
        canvas.drawRect(getXFrom(now), top + timeBarHeight, getXFrom(now) + margin, top + getHeight(), paint);

        paint.setColor(BAR[theme]);
        // Painted over the show boxes, so it hides whatever has scrolled under the column.
        canvas.drawRect(left, top, left + channelWidth, top + getHeight(), paint);
        for (int c = 0; c < epgData.getChannelCount(); c++) {
            int rowTop = getTopFrom(c);
            Bitmap logo = logos.get(epgData.getChannel(c).getImageURL());
            if (logo != null) {
                // Centred in the row; the logo was already resized to fit inside the row minus its
                // margins.
                canvas.drawBitmap(logo, left + (channelWidth - logo.getWidth()) / 2, rowTop + (rowHeight - logo.getHeight()) / 2, null);
            } else {
                canvas.save();
                canvas.clipRect(left, rowTop, left + channelWidth, rowTop + rowHeight);
                paint.setColor(TEXT[theme]);
                canvas.drawText(epgData.getChannel(c).getName(), left + 2 * margin, rowTop + (rowHeight + textSize) / 2, paint);
                canvas.restore();
            }
        }

        paint.setColor(BAR[theme]);
        // Painted after the column, so it also covers the column's top corner.
        canvas.drawRect(left, top, left + getWidth(), top + timeBarHeight, paint);
        paint.setColor(TEXT[theme]);
        long halfHour = HOUR / 2;
        // The first tick is the half-hour multiple at or before the time at the column's right
        // edge: a time of 6,000,000 ms gives 6,000,000 / 1,800,000 = 3, so the tick is at
        // 5,400,000. Ticks continue until one passes the right edge.
        for (long t = (timeLowerBoundary + (left * millisPerPixel)) / halfHour * halfHour; getXFrom(t) < left + getWidth(); t += halfHour) {
            // Ticks left of the column's edge are skipped so their labels do not sit over its top.
            if (getXFrom(t) >= left + channelWidth) {
                canvas.drawLine(getXFrom(t), top + timeBarHeight - 3 * margin, getXFrom(t), top + timeBarHeight, paint);
                canvas.drawText(timeFormat.format(t), getXFrom(t) + 2 * margin, top + (timeBarHeight + textSize) / 2, paint);
            }
        }

        // The reset control: a clock face at the bottom right.
        float cx = left + getWidth() - 2 * margin - resetSize / 2f;
        float cy = top + getHeight() - 2 * margin - resetSize / 2f;
        paint.setColor(RESET);
        canvas.drawCircle(cx, cy, resetSize / 2f, paint);
        paint.setColor(Color.WHITE);
        // One hand points up a third of the control's size and the other points right a quarter of
        // it.
        canvas.drawLine(cx, cy, cx, cy - resetSize / 3f, paint);
        canvas.drawLine(cx, cy, cx + resetSize / 4f, cy, paint);
    }

    private void loadLogo(final String url) {
        // Each URL is requested once; a failed load is not retried, and that channel keeps showing
        // its name.
        if (logoTargets.containsKey(url))
            return;
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                logos.put(url, bitmap);
                invalidate();
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Stored before the request starts, so the target stays held while Picasso works and a
        // repeated URL returns early above.
        logoTargets.put(url, target);
        // Leaves two margins on every side of the row box; centerInside keeps the logo's
        // proportions.
        Picasso.with(getContext()).load(url).resize(channelWidth - 4 * margin, rowHeight - 4 * margin).centerInside().into(target);
    }

    /** x and y are on the view; the reset control and the channel column stand over the shows. */
    private void onTap(float x, float y, boolean longPress) {
        if (clickListener == null || epgData == null)
            return;
        // The hit area is the square around the clock face, not the circle; a long press there
        // does nothing.
        if (x >= getWidth() - 2 * margin - resetSize && y >= getHeight() - 2 * margin - resetSize) {
            if (!longPress)
                clickListener.onResetButtonClicked();
            return;
        }
        // getTopFrom in reverse, with the scroll added: at density 2 with no scroll, y = 300 gives
        // (300 - 64 - 4) / 116 = 2.
        int channel = (int) ((y + getScrollY() - timeBarHeight - margin) / (rowHeight + margin));
        // Taps on the time bar and below the last row are ignored.
        if (y < timeBarHeight || channel >= epgData.getChannelCount())
            return;
        // The column is fixed on screen, so the view x is used here with no scroll added.
        if (x < channelWidth) {
            if (!longPress)
                clickListener.onChannelClicked(channel, epgData.getChannel(channel));
            return;
        }
        // The inverse of getXFrom, taken in content x.
        long time = timeLowerBoundary + (long) (x + getScrollX() - channelWidth) * millisPerPixel;
        List<EPGEvent> events = epgData.getEvents(channel);
        // The first show with start <= time < end wins, and the index passed on is its place in
        // the channel's list.
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getStart() <= time && events.get(i).getEnd() > time) {
                if (longPress)
                    clickListener.onEventLongClicked(channel, i, events.get(i));
                else
                    clickListener.onEventClicked(channel, i, events.get(i));
                return;
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true lets the detector see the rest of the gesture; the touch also halts a
            // running fling.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The distances are the last position minus the new one, so the content follows the
            // finger; scrollBy goes through the clamping scrollTo.
            scrollBy((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities are negated because a finger moving right must lower scrollX; the bounds
            // match the clamps in scrollTo.
            scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, 0, maxScrollX, 0, maxScrollY);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A short tap reports a click, and onLongPress below reports the long variant through
            // the same hit test.
            onTap(e.getX(), e.getY(), false);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onTap(e.getX(), e.getY(), true);
        }
    }
}
