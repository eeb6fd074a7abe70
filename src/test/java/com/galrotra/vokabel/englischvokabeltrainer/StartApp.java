/*
 * Drives the app as a launcher would and reports what it shows. The vokabel.server property is the
 * one piece of state shared with the app, so it is fixed before any activity exists. The launcher
 * activity is then built, and the main looper is pumped until the book list has an adapter. Last,
 * the visible texts, the list entries and a bitmap of the whole window are written out.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import vokabelserver.VokabelServer;

/**
 * The app's start with Robolectric as its host, not a test (mvn test leaves it out): starts the
 * replacement server unless -Dvokabel.server names one, starts the manifest's launcher activity,
 * waits for the book list, prints it and saves target/start.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // An address given on the command line is kept. Otherwise a server on port 0 (the system
        // picks a free port) serves the default data, and its address is set before the activity
        // is built.
        if (System.getProperty("vokabel.server") == null) {
            VokabelServer server = new VokabelServer(0, VokabelServer.defaultData());
            System.setProperty("vokabel.server", server.base());
        }
        // Resolves the launcher from the manifest instead of naming a class. If no launcher is
        // declared, launch is null and getComponent throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        ListView list = activity.findViewById(R.id.lv_select_source);
        // The book list may fill after setup returns, so the main looper runs in 20 ms steps for
        // up to 20 seconds. A timeout is not an error: the lines below report the empty case.
        long end = System.currentTimeMillis() + 20000;
        while ((list.getAdapter() == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Server: " + System.getProperty("vokabel.server"));
        for (int id : new int[] {R.id.tvFirstLineLeft, R.id.tvSecLineLeft, R.id.tv_descr}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        // The adapter is checked on every pass, so a null adapter simply prints no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + ((CSourceItem) list.getAdapter().getItem(i)).Text);
        }
        if (list.getAdapter() == null) {
            // getNextStartedActivity gives the intent of a screen the app moved on to, or null if
            // none was started.
            System.out.println("Keine Bücher geladen; nächster Bildschirm: " + shadowOf(activity).getNextStartedActivity());
        }

        View root = activity.getWindow().getDecorView();
        // Settles pending layout so the decor view has its size: 360x640 dp at xhdpi (2x) gives a
        // 720x1280 pixel bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Bildschirmfoto: " + png.getPath());
    }
}
