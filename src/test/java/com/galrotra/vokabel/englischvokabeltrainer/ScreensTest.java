/*
 * Exercises the screens reached from the chapter list and from failures: restricting a lesson to a
 * range of words, the end screen's rotating texts and buttons, the error screen for a server
 * fault, an old app version and a missing network, and the licence purchase and message screens.
 * Each test sets up the book, chapter and owned purchases through the AppTest helpers, drives the
 * activities, and checks both what they show and which intents and tracking rows they produce.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import vokabelserver.VokabelServer;

/** Jobs 7 to 9, 11 and 12: restraint, end, error, purchase and message screens. */
public class ScreensTest extends AppTest {

    @Test
    public void restraintLimitsTheLessonToTheChosenRangeUntilCleared() throws Exception {
        choose("1", "0");
        // The controller is kept so the chapter screen can later be paused and resumed.
        ActivityController<ActivityChapter> controller = Robolectric.buildActivity(ActivityChapter.class).setup();
        ActivityChapter chapter = focused(controller.get());
        waitForList(chapter, R.id.lv_chapter);
        tapRow(chapter, R.id.lv_chapter, 0);
        click(chapter, R.id.bt_restrain);
        ActivityRestraint restraint = follow(ActivityRestraint.class);
        // VocList is filled by a background load, so suggestions can only be tested once it is
        // set.
        waitFor("words", () -> restraint.VocList != null);

        EditText input = restraint.findViewById(R.id.et_vonbis);
        input.setText("te");
        ListView suggestions = restraint.findViewById(R.id.lv_suggestion);
        // Typing "te" narrows the suggestions to one word; picking it fills »von« and switches the
        // label to "bis".
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("teacher", suggestions.getAdapter().getItem(0));
        tapRow(restraint, R.id.lv_suggestion, 0);
        assertEquals("bis", text(restraint, R.id.tv_von_bis));
        input.setText("b");
        assertEquals("only words after »von«", 2, suggestions.getAdapter().getCount());
        tapRow(restraint, R.id.lv_suggestion, 0);
        assertTrue(restraint.isFinishing());
        // Choosing the second word closes the screen and stores both word ids in the static
        // SLPreferences.
        assertEquals(1002, SLPreferences.VocIdVon);
        assertEquals(1008, SLPreferences.VocIdBis);

        // Pausing and resuming the chapter screen is what makes it show the stored range.
        controller.pause().resume();
        assertEquals("teacher -> beautiful", text(chapter, R.id.tv_von_bis));
        assertEquals(View.VISIBLE, chapter.findViewById(R.id.tv_von_bis).getVisibility());
        assertEquals("Einschränkung löschen", text(chapter, R.id.bt_restrain));
        click(chapter, R.id.bt_trainer_normal);
        ActivityTrainerTrans trainer = follow(ActivityTrainerTrans.class);
        waitFor("words", () -> trainer.CurrVoc != null);
        // The trainer works on the restricted range: seven words remain, and its toolbar shows the
        // range.
        assertEquals("teacher to beautiful", 7, trainer.RestOfVocs);
        assertEquals("teacher -> beautiful", text(trainer, R.id.tvFirstLineRestraint));

        // The same button now clears the restriction: the label reverts, VocIdVon drops to 0 and
        // the range text is hidden.
        click(chapter, R.id.bt_restrain);
        assertEquals("Lektion einschränken", text(chapter, R.id.bt_restrain));
        assertEquals(0, SLPreferences.VocIdVon);
        assertEquals(View.INVISIBLE, chapter.findViewById(R.id.tv_von_bis).getVisibility());
    }

    @Test
    public void endScreenPagesItsTextsAndLeadsOn() throws Exception {
        choose("1", "101");
        Activity end = start(ActivityEnd.class);
        // Each start of the end screen shows the next page of text, so the second instance shows
        // the offline page.
        waitFor("text", () -> text(end, R.id.tv_info).contains("Premiumlizenz übst du ohne Werbung"));
        assertEquals("Jetzt Premiumlizenz kaufen", text(end, R.id.bt_kaufen));
        Activity again = start(ActivityEnd.class);
        waitFor("second page", () -> text(again, R.id.tv_info).contains("auch offline"));

        // The three buttons lead to the purchase, trainer and chapter screens; next() returns each
        // intent once, so they are checked in order.
        click(end, R.id.bt_kaufen);
        Intent buy = next();
        assertEquals(ActivityPurchaseDlg.class.getName(), buy.getComponent().getClassName());
        assertEquals("End", buy.getStringExtra("Purpose"));
        click(end, R.id.bt_repeat);
        assertEquals(ActivityTrainerTrans.class.getName(), next().getComponent().getClassName());
        click(again, R.id.bt_chapter);
        assertEquals(ActivityChapter.class.getName(), next().getComponent().getClassName());

        // With an owned trial, the end screen congratulates instead, and the button shows the
        // trial's end date.
        own(5, "liz.030t");
        Activity trial = start(ActivityEnd.class);
        waitFor("licence text", () -> text(trial, R.id.tv_info).contains("Glückwunsch! Du hast alle"));
        assertTrue(text(trial, R.id.bt_kaufen).startsWith("Deine Probelizenz gültig bis"));
    }

    @Test
    public void serverErrorShowsTheErrorScreenAndReportsIt() throws Exception {
        int before = server.received("inserrtrack.php").size();
        // Book 99 is unknown to the server, which answers with an error status; the chapter screen
        // then finishes and opens the error screen.
        choose("99", "0");
        Activity chapter = start(ActivityChapter.class);
        waitFor("error screen", () -> chapter.isFinishing());
        Activity error = follow(ActivityError.class);
        assertTrue(text(error, R.id.tv_msg).startsWith("Serverfehler"));
        assertEquals("Keine Lektionsdaten", text(error, R.id.tvSecLineLeft));
        // The error is reported to inserrtrack.php with the error type and the server's text.
        Map<String, String> row = tracked("inserrtrack.php", before + 1).get(before);
        assertEquals("SERVER", row.get("CallEnvironment"));
        assertEquals("Unbekanntes Buch 99", row.get("ErrorMsg"));

        click(error, R.id.bt_ok);
        assertTrue(error.isFinishing());
        assertEquals(null, next());
        assertEquals(SLErrorHandling.ErrorType.OK, SLErrorHandling.errorType);
    }

    @Test
    public void outdatedAppVersionIsToldToUpdateAndLeaves() throws Exception {
        Path data = Files.createTempFile("vokabeldaten", ".xml");
        // A copy of the data with minVC raised from 40 to 50, served by a separate server, makes
        // this app version outdated.
        Files.writeString(data, Files.readString(VokabelServer.defaultData()).replace("minVC=\"40\"", "minVC=\"50\""));
        VokabelServer newer = new VokabelServer(0, data);
        // The finally block stops the extra server even when an assertion fails, and resetApp
        // points the property back at the shared server before the next test.
        try {
            System.setProperty("vokabel.server", newer.base());
            Activity book = start(ActivityMainBook.class);
            waitFor("error screen", () -> book.isFinishing());
            Activity error = follow(ActivityError.class);
            assertTrue(text(error, R.id.tv_msg).contains("Englisch Vokabeltrainer und wähle Aktualisieren"));
            // Back behaves like OK here and, for this error, also leaves through the book screen
            // with EXIT set.
            error.onBackPressed();
            idle();
            assertTrue(error.isFinishing());
            assertEquals("the back key closes it like OK", SLErrorHandling.ErrorType.OK, SLErrorHandling.errorType);
            Intent exit = next();
            assertEquals(ActivityMainBook.class.getName(), exit.getComponent().getClassName());
            assertTrue(exit.getBooleanExtra("EXIT", false));
        } finally {
            newer.stop();
        }
    }

    @Test
    public void withoutNetworkTheErrorIsShownAndStaysCached() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network means no connection: the book screen finishes at once and the
        // error is kept in errTrackCache.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity book = start(ActivityMainBook.class);
        assertTrue(book.isFinishing());
        Activity error = follow(ActivityError.class);
        assertTrue(text(error, R.id.tv_msg).startsWith("Du hast keine Internetverbindung"));
        assertEquals("Keine Buchdaten", text(error, R.id.tvSecLineLeft));
        assertEquals(1, SLVokabelTrainer.errTrackCache.size());
        assertEquals("NoInternet", SLVokabelTrainer.errTrackCache.get(0).ErrorMsg);
    }

    @Test
    public void licenceChoiceListsTheLicencesAndReportsTheRefusedPurchase() throws Exception {
        choose("1", "101");
        int before = server.received("subscription.php").size();
        Activity chapter = chapters();
        chapter.onOptionsItemSelected(new RoboMenuItem(R.id.action_subscribe));
        ActivityPurchaseDlg purchase = follow(ActivityPurchaseDlg.class);
        // The radio buttons exist only after the licence list loads, so the wait checks for
        // rbJahr.
        waitFor("licences", () -> purchase.findViewById(R.id.rbJahr) != null);
        // No price is available, so the offer carries the unavailable note; the three-year offer
        // is hidden and the trial is offered.
        assertEquals("Lizenz für 366 Tage (Preis nicht verfügbar)", text(purchase, R.id.rbJahr));
        assertEquals(View.GONE, purchase.findViewById(R.id.rbDreiJahre).getVisibility());
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.rbProbe).getVisibility());

        click(purchase, R.id.btKaufen);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((RadioButton) purchase.findViewById(R.id.rbJahr)).setChecked(true);
        assertTrue(text(purchase, R.id.tvLicenceConditions).contains("Wie wäre die Gültigkeit der Lizenz?"));
        assertTrue(text(purchase, R.id.tvLicenceConditions).contains("Premiumlizenz: keine Werbung"));
        // The refused purchase of liz.366t is reported with context NewSubscription and leaves the
        // user a non-subscriber.
        click(purchase, R.id.btKaufen);
        Map<String, String> row = tracked("subscription.php", before + 1).get(before);
        assertEquals("NewSubscription", row.get("Context"));
        assertTrue(row.get("Descr").contains("liz.366t not bought"));
        assertFalse(SLVokabelTrainer.isSubscriber);
    }

    @Test
    public void ownersSeeTheirLicenceAndTrialOwnersTheUpgrade() throws Exception {
        // An owner of a 10-day-old liz.366t sees its description, order id and expiry date instead
        // of the offers.
        own(10, "liz.366t");
        ActivityPurchaseDlg info = start(ActivityPurchaseDlg.class);
        waitFor("licence info", () -> info.findViewById(R.id.tvOrderID) != null);
        assertEquals("Lizenz für 366 Tage", text(info, R.id.tvLicenseDescr));
        assertEquals("GPA.liz.366t", text(info, R.id.tvOrderID));
        assertFalse(text(info, R.id.tvExpiryDate).isEmpty());

        // Cleared first so that only the trial is owned; a trial owner sees the upgrade header and
        // the upgrade offer, and no trial offer.
        IabHelper.ownedPurchases.clear();
        own(5, "liz.030t");
        ActivityPurchaseDlg upgrade = start(ActivityPurchaseDlg.class);
        waitFor("upgrade", () -> upgrade.findViewById(R.id.tvHeader) != null);
        assertTrue(text(upgrade, R.id.tvHeader).contains("30-Tage-Probe-Premiumlizenz"));
        assertEquals("Upgrade auf 153 Tage (Preis nicht verfügbar)", text(upgrade, R.id.rbHalbjahr));
        assertEquals(View.GONE, upgrade.findViewById(R.id.rbProbe).getVisibility());
    }

    @Test
    public void lockedFeatureExplainsThePremiumLicenceAndOffersIt() throws Exception {
        choose("1", "0");
        Activity chapter = chapters();
        // Without a licence, the offline button opens the message screen with Purpose
        // "offlinenolicence".
        click(chapter, R.id.bt_offline);
        Intent intent = next();
        assertEquals("offlinenolicence", intent.getStringExtra("Purpose"));
        Activity msg = focused(Robolectric.buildActivity(ActivityMsgWithPurchaseDlg.class, intent).setup().get());
        waitFor("text", () -> text(msg, R.id.tv_info).contains("Offlinebetrieb gibt es"));
        assertTrue(text(msg, R.id.tv_info).contains("Premiumlizenz: keine Werbung"));
        assertEquals("Info zum Offlinebetrieb", text(msg, R.id.tvFirstLineLeft));
        // The buy button opens the purchase screen and closes the message screen.
        click(msg, R.id.btKaufen);
        assertEquals(ActivityPurchaseDlg.class.getName(), next().getComponent().getClassName());
        assertTrue(msg.isFinishing());
    }

}
