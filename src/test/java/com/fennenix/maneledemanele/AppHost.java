/*
 * Drives the app by hand under Robolectric. It builds the launcher, optionally simulates a tap on
 * one station row and builds the activity that tap asked for. It then lets pending work run and
 * dumps the visible text and a PNG of the final window.
 */
package com.fennenix.maneledemanele;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app on this machine (see the README, "Start the app"): with the local radio server
 * running, it opens the launcher, then the station given as -Dstation=&lt;id&gt; when that id is
 * in the launcher's list, prints the text the screen shows and saves a picture of the window to target/. The
 * host's part: the services the screens use run through {@link ServiceHost}, and the media player
 * (Robolectric's stand-in, which decodes nothing) plays every source as a track an hour long.
 * Not a test: the default test run leaves it out; run it with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        LocalRadio.ensureRunning();
        // Every media source reports a 3,600,000 ms duration and becomes prepared after 100 ms, so
        // players reach the prepared state although nothing is decoded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        Activity shown = launcher;
        String station = System.getProperty("station", "");
        if (!station.isEmpty()) {
            // Station ids map to class names by prefix: -Dstation=X looks for
            // com.fennenix.maneledemanele.RadioX. indexOf gives -1 when the list lacks it.
            int place = Arrays.asList(launcher.getResources().getStringArray(R.array.station_classes))
                    .indexOf(StationListActivity.class.getPackage().getName() + ".Radio" + station);
            if (place < 0) {
                System.out.println("Station " + station + " is not in the launcher's list: showing the launcher.");
            } else {
                ListView list = launcher.findViewById(R.id.list);
                // The click runs the launcher's onItemClick, which calls startActivity.
                // Robolectric only records that intent, so it is read back and the activity is
                // built from it by hand.
                list.performItemClick(list.getAdapter().getView(place, null, list), place, place);
                Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
                shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
            }
        }
        // Settling, then three seconds of main-looper time, let work posted during start-up run
        // before the screen is captured.
        host.settle();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View window = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(window);
        save(window, new File("target", "app-" + shown.getClass().getSimpleName() + ".png"));
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static void save(View window, File file) throws IOException {
        // The bitmap takes the window's laid-out size, and NATIVE graphics mode makes the drawing
        // produce real pixels. target/ must already exist, since FileOutputStream creates no
        // folders.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
