/*
 * The start: runs the app under Robolectric as a phone would (see Host), with the watch, the
 * calendars, the weather services and the geocoder stand-ins, asks for an update, prints what the
 * main screen shows and what the watch got, and saves a screenshot of the screen.
 * Run with: mvn -q test -Dtest=StartApp
 */
package de.elteLio.allInOne.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.getpebble.android.kit.util.PebbleDictionary;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.gui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlacesGeocoder.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.phone();
        Host.userCalendars();
        Host.weather("Berlin");
        MainActivity main = Host.launch().get();
        // The user asks for an update; the weather arrives from the (stand-in) service.
        shadowOf(main).clickMenuItem(R.id.itemUpdate);
        Host.watch.await(PebbleConnection.TEMP_KEY);

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.append(i == 0 ? "" : " | ").append(pager.getAdapter().getPageTitle(i));
        }
        System.out.println("Screen: " + main.getTitle() + ", tabs: " + tabs);

        for (PebbleDictionary message : Host.watch.received()) {
            System.out.println("Watch got: " + message.toJsonString());
        }
        System.out.println("Screenshot: " + screenshot(main.getWindow().getDecorView(), "main"));
    }

    static String screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
