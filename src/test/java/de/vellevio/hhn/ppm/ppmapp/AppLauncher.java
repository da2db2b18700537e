/*
 * Runs the app once under Robolectric so its first screen can be inspected without a device. It
 * starts MainActivity, waits for the timetable, prints every visible text and renders the window
 * into a PNG. A timetable that fails to load is reported and does not fail the run, so the
 * printout and the screenshot still show whatever the screen holds.
 */
package de.vellevio.hhn.ppm.ppmapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start of the app in its host: mvn -q test -Dtest=AppLauncher. Starts MainActivity, lets the
 * first screen load from the campus server, prints its texts and writes target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lectures = activity.findViewById(R.id.listView);
        try {
            // waitFor runs the main looper for up to 30 seconds. Its timeout arrives as an
            // AssertionError, which is caught here so the rest of the run continues.
            AppTestSupport.waitFor("the timetable", () -> lectures.getAdapter() != null);
        } catch (AssertionError e) {
            System.out.println("The timetable did not load: " + e.getMessage());
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("First screen of " + activity.getTitle() + ":");
        for (String text : AppTestSupport.texts(screen)) {
            // A text with several lines gets every line indented, so it stays visibly under the
            // heading.
            System.out.println("  " + text.replace("\n", "\n  "));
        }
        // The bitmap takes the decor view's laid-out size. The class's NATIVE graphics mode is
        // what lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must already exist under the
        // working directory. PNG is lossless, so the quality value 100 does not change the output.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/first-screen.png");
    }
}
