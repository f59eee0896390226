/*
 * Runs as a JUnit test under Robolectric with native graphics, so drawing the window gives real
 * pixels on a 411 by 731 dp screen at xhdpi. It starts the guide server itself instead of through
 * a rule and gives the app three seconds of wall time. It then reads the loaded guide out of
 * MyApplication, prints it, and draws the window into a PNG file.
 */
package com.nordezo.tvguide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import se.melravel.tvepg.epg.EPGData;
import se.melravel.tvepg.epg.domain.EPGEvent;

/**
 * The start command (README): starts the stand-in guide server, launches the app as Android does,
 * prints what the main screen shows and writes target/screenshot.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        GuideServer server = Harness.startServer();
        MainActivity activity = Harness.startMain().get();
        // This is wall-clock time, not looper time: the condition only turns true once three
        // seconds have passed, which leaves time for the guide to load.
        long until = System.currentTimeMillis() + 3000;
        Harness.waitUntil(() -> System.currentTimeMillis() > until);

        ListView drawer = activity.findViewById(R.id.left_drawer);
        System.out.println("Drawer:");
        for (int i = 0; i < drawer.getCount(); i++)
            System.out.println("  " + drawer.getItemAtPosition(i));
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        List<EPGData> guide = ((MyApplication) activity.getApplication()).epgMultiData;
        for (EPGData bouquet : guide) {
            System.out.println("Bouquet " + bouquet.getBouquetName());
            for (int c = 0; c < bouquet.getChannelCount(); c++) {
                StringBuilder shows = new StringBuilder();
                // Prints the first three shows of each channel; a channel with fewer than three
                // would make subList throw.
                for (EPGEvent event : bouquet.getEvents(c).subList(0, 3))
                    shows.append("  ").append(time.format(new Date(event.getStart()))).append(' ').append(event.getTitle());
                System.out.println("  " + bouquet.getChannel(c).getName() + ":" + shows);
            }
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist already; it does not create it.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        // Stops the server started at the top of this method.
        server.stop();
    }
}
