/*
 * Starts a shared local VokabelServer on first use and, before every test, points the app at it
 * through the system property "vokabel.server" and puts the app's static state back to defaults.
 * The static helpers then drive activities through the main looper: they start or follow an
 * activity, wait for lists or conditions, tap rows and buttons, and read what the server received
 * at its tracking endpoints. Because this state lives in statics, any field not reset in resetApp
 * carries over from one test to the next.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.IabHelper;
import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.Purchase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import vokabelserver.VokabelServer;

/** Runs the app under Robolectric against the replacement server, started once for all tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    /**
     * Static, so one server and everything it has received last across all test classes in the
     * JVM; tests therefore compare against the count received before they act.
     */
    static VokabelServer server;

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            server = new VokabelServer(0, VokabelServer.defaultData());
        }
        // Set again before each test because some tests point the property elsewhere, at an
        // unreachable address or at another server.
        System.setProperty("vokabel.server", server.base());
        SLErrorHandling.errorType = SLErrorHandling.ErrorType.OK;
        SLErrorHandling.errorText = "";
        SLVokabelTrainer.offline = false;
        SLVokabelTrainer.offlineKilled = false;
        SLVokabelTrainer.isSubscriber = false;
        SLVokabelTrainer.licenseExpired = false;
        SLVokabelTrainer.mHelper = null;
        SLVokabelTrainer.serviceBound = false;
        SLVokabelTrainer.adBlockNoneCnt = 0;
        SLVokabelTrainer.chapterString = "";
        SLVokabelTrainer.nofChapter = 0;
        SLPreferences.testMode = SLPreferences.TestMode.TRANS_ONLY;
        HelpData.nofHelpItems = 0;
        // Clearing the owned purchases makes each test start as a user without licences unless it
        // calls own().
        IabHelper.ownedPurchases.clear();
    }

    /** The billing stand-in owns these SKUs, bought daysAgo days ago (only tests do this). */
    static void own(int daysAgo, String... skus) {
        for (String sku : skus) {
            // 86400000 ms is one day; the L suffix makes the product long, so daysAgo 40 gives
            // 3456000000 ms instead of overflowing int.
            IabHelper.ownedPurchases.put(sku, new Purchase(sku, "GPA." + sku, System.currentTimeMillis() - daysAgo * 86400000L));
        }
    }

    /** Stores the chosen book (and chapter, for a CID other than "0") as the app does. */
    static void choose(String sourceId, String cid) {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(SLPreferences.FILENAME, 0);
        SLPreferences.putSourceID(prefs, sourceId);
        SLPreferences.putSourceText(prefs, "English Today 1");
        SLPreferences.putCID(prefs, cid);
        // CID "0" gets an empty chapter text, "101" the first unit title and any other CID the
        // second.
        SLPreferences.putChapterText(prefs, cid.equals("0") ? "" : cid.equals("101") ? "Unit 1: At school" : "Unit 2: My family");
    }

    static <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start and resume before focused() is applied.
        return focused(Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get());
    }

    /** Robolectric's activity reports no focused view of its own: hand it the window's one. */
    static <T extends Activity> T focused(T activity) {
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        return activity;
    }

    static ActivityMainBook bookList() throws InterruptedException {
        ActivityMainBook book = start(ActivityMainBook.class);
        waitForList(book, R.id.lv_select_source);
        return book;
    }

    static ActivityChapter chapters() throws InterruptedException {
        ActivityChapter chapter = start(ActivityChapter.class);
        waitForList(chapter, R.id.lv_chapter);
        return chapter;
    }

    /** The text of the dialog shown last. */
    static String dialogMessage() {
        // Reads the standard android.R.id.message view, which is where an AlertDialog built with a
        // message shows it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the activity that the app started last, as the system would. */
    static <T extends Activity> T follow(Class<T> type) {
        Intent intent = next();
        assertNotNull("no activity started", intent);
        // Checks the class before building, so a wrong screen fails here and not later in a cast.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return focused(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** The next intent the app started, or null. */
    static Intent next() {
        // Idles first so intents started by pending main-looper work are already recorded.
        idle();
        // getNextStartedActivity removes the intent it returns, so each started intent is seen by
        // one call only.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds (background loads post to it), at most 20 s. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // The short sleep gives background threads time to finish and post their results
            // before the next idle.
            Thread.sleep(10);
        }
    }

    static void later(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due, for delayed
        // posts.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitForList(Activity activity, int id) throws InterruptedException {
        ListView list = activity.findViewById(id);
        // Waits for a non-empty adapter, not just any adapter, since the list counts as loaded
        // only once rows have arrived.
        waitFor("list " + id, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    static void tapRow(Activity activity, int id, int position) {
        ListView list = activity.findViewById(id);
        // Builds the row view from the adapter and passes position as the row id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** The forms the server received at a tracking endpoint, waiting up to 20 s for count of them. */
    static List<Map<String, String>> tracked(String file, int count) throws InterruptedException {
        // Waits on size >= count because earlier tests may have added rows; callers pass the
        // earlier size plus one and then read the new row at the earlier size.
        waitFor(count + " x " + file, () -> server.received(file).size() >= count);
        return server.received(file);
    }

}
