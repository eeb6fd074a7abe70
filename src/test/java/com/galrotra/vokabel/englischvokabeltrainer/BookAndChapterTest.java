/*
 * Drives the first screens end to end against the local server: launching the app, picking an
 * active or a planned book, skipping ahead when a book is saved, choosing a chapter and starting
 * the trainer, the help screen and the options menu. Each test reads the size of a tracking
 * endpoint's received list before acting and then waits for one more row, so rows from earlier
 * tests don't interfere.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Jobs 1 to 3, 13 and 14: start, book list, chapter list, help and the menu. */
public class BookAndChapterTest extends AppTest {

    @Test
    public void startCreatesTheAppAndTheLauncherShowsTheBooks() throws Exception {
        // The launcher intent from the package manager shows that ActivityMainBook is the declared
        // entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof SLVokabelTrainer);
        Activity book = Robolectric.buildActivity(ActivityMainBook.class, launch).setup().get();
        assertEquals(ActivityMainBook.class.getName(), launch.getComponent().getClassName());
        // These checks rely on the Application's onCreate, which Robolectric runs before the
        // activity is built.
        assertTrue("billing set up", SLVokabelTrainer.serviceBound);
        assertNotNull(AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP));

        waitForList(book, R.id.lv_select_source);
        ListView list = book.findViewById(R.id.lv_select_source);
        // Row 0 is the active book and row 1 the planned one, as the next tests rely on.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("English Today 1", ((CSourceItem) list.getAdapter().getItem(0)).Text);
        assertEquals("Englisch Vokabeltrainer", text(book, R.id.tvSecLineLeft));
        assertEquals(3, SLVokabelTrainer.glVocAdCnt);
    }

    @Test
    public void tappingAnActiveBookSavesItCountsItAndOpensTheChapters() throws Exception {
        int before = server.received("insbookcnt.php").size();
        Activity book = bookList();
        tapRow(book, R.id.lv_select_source, 0);

        // The tap stores the book in SLPreferences before the chapter screen opens.
        assertEquals("1", SLPreferences.SourceID);
        follow(ActivityChapter.class);
        // get(before) is the row this tap produced.
        Map<String, String> row = tracked("insbookcnt.php", before + 1).get(before);
        assertEquals("activeBook", row.get("Descr"));
        assertEquals("English Today 1", row.get("SourceTxt"));
    }

    @Test
    public void tappingAPlannedBookShowsItsInfoAndPostsTheInterest() throws Exception {
        int before = server.received("insbookcnt.php").size();
        Activity book = bookList();
        tapRow(book, R.id.lv_select_source, 1);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialogMessage().contains("erscheint im Frühjahr"));
        // Confirming the dialog posts the interest as "semiactiveBook" and still opens the chapter
        // screen, with book 2 saved.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("semiactiveBook", tracked("insbookcnt.php", before + 1).get(before).get("Descr"));
        assertEquals("2", SLPreferences.SourceID);
        assertEquals(ActivityChapter.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aSavedBookSkipsStraightToTheChapters() {
        choose("1", "0");
        Activity book = start(ActivityMainBook.class);
        // With a saved book the screen finishes itself at once and forwards to the chapters.
        assertTrue(book.isFinishing());
        assertEquals(ActivityChapter.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void chapterListShowsTheLessonsAndStartsTheTrainerForTheChosenOne() throws Exception {
        choose("1", "0");
        int before = server.received("inschapcnt.php").size();
        ActivityChapter chapter = chapters();
        assertEquals(2, ((ListView) chapter.findViewById(R.id.lv_chapter)).getAdapter().getCount());
        assertEquals("Nächste Lektionen erscheinen bis 31.03.2027", text(chapter, R.id.tv_nextRelease));
        assertEquals("keine Lektion gewählt", text(chapter, R.id.tvSecLineLeft));

        click(chapter, R.id.bt_trainer_normal);
        assertTrue(dialogMessage().contains("Bitte wähle erst eine Lektion aus"));
        // Without a chosen lesson only the dialog appears and no activity starts.
        assertEquals(null, next());

        tapRow(chapter, R.id.lv_chapter, 1);
        assertEquals("Unit 2: My family", text(chapter, R.id.tvSecLineLeft));
        click(chapter, R.id.bt_trainer_normal);
        // The lesson chosen by tapping row 1 is passed on as the shared CID 102.
        assertEquals("102", SLPreferences.sharedCID);
        assertEquals(ActivityTrainerTrans.class.getName(), next().getComponent().getClassName());
        Map<String, String> row = tracked("inschapcnt.php", before + 1).get(before);
        assertEquals("Trainer", row.get("Descr"));
        assertEquals("102", row.get("LogChapter"));

        // Back from the chapters goes to the book screen with EXIT set, which makes that screen
        // finish at once instead of showing the books.
        chapter.onBackPressed();
        Intent back = next();
        assertEquals(ActivityMainBook.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("EXIT", false));
        assertTrue(Robolectric.buildActivity(ActivityMainBook.class, back).setup().get().isFinishing());
    }

    @Test
    public void helpMenuShowsTheHelpOfTheCallingScreen() throws Exception {
        Activity book = bookList();
        // RoboMenuItem hands the menu id straight to onOptionsItemSelected without inflating a
        // menu.
        book.onOptionsItemSelected(new RoboMenuItem(R.id.action_hilfe));
        ActivityHelp help = follow(ActivityHelp.class);
        assertEquals("Hilfe zur Buchauswahl", text(help, R.id.tvFirstLineLeft));
        assertTrue(text(help, R.id.tv_help).contains("Tippe auf dein Lehrwerk"));

        // The help screen takes its texts from the calling screen's name, so the chapter screen
        // must get different ones.
        choose("1", "0");
        Activity chapter = chapters();
        chapter.onOptionsItemSelected(new RoboMenuItem(R.id.action_hilfe));
        help = follow(ActivityHelp.class);
        assertEquals("Hilfe zur Lektionsauswahl", text(help, R.id.tvFirstLineLeft));
        assertTrue(text(help, R.id.tv_help).contains("Lektion einschränken"));
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void menuSupportBookChangeAndLicence() throws Exception {
        choose("1", "101");
        ActivityChapter chapter = chapters();

        chapter.onOptionsItemSelected(new RoboMenuItem(R.id.action_support));
        // The support entry starts a mail intent whose body names the current screen and the book.
        Intent mail = next();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Aktuelle Aktivität: ActivityChapter"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Buch: English Today 1"));

        chapter.onOptionsItemSelected(new RoboMenuItem(R.id.action_subscribe));
        assertEquals(ActivityPurchaseDlg.class.getName(), next().getComponent().getClassName());

        // In offline mode, changing the book first asks in a dialog; confirming turns offline mode
        // off and opens the book screen.
        SLVokabelTrainer.offline = true;
        chapter.onOptionsItemSelected(new RoboMenuItem(R.id.action_book));
        assertEquals(null, next());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(SLVokabelTrainer.offline);
        assertEquals(ActivityMainBook.class.getName(), next().getComponent().getClassName());

        // Online, the change is immediate: the saved book is reset to "0", so the book screen
        // shows the list instead of skipping ahead.
        chapter.onOptionsItemSelected(new RoboMenuItem(R.id.action_book));
        assertEquals("0", SLPreferences.SourceID);
        Activity book = follow(ActivityMainBook.class);
        waitForList(book, R.id.lv_select_source);
        assertEquals(View.VISIBLE, book.findViewById(R.id.lv_select_source).getVisibility());
    }
}
