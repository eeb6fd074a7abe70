/*
 * Checks the app's rule classes directly, mostly without screens: ChapterVocs filtering and
 * merging, SLPurchases licence arithmetic, SLErrorHandling's reading of server status, and the
 * retry caches for tracking. Documents are built in memory with chapter() and AnswerCheckTest.voc,
 * and licence tests use owning() for a standalone Inventory or own() for IabHelper's purchases.
 * Tests that set the static VocIdVon and VocIdBis reset them themselves, because resetApp does
 * not.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.IabHelper;
import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.Inventory;
import com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util.Purchase;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.StringReader;

/** The rules the jobs rest on: lesson lists, licence state, server status and tracking caches. */
public class RulesTest extends AppTest {

    static Document chapter(Element... vocs) {
        // nofEntries is written as the number of Voc elements so that it agrees with the children
        // added below.
        Element list = new Element("VocList").addContent(new Element("nofEntries").setText(String.valueOf(vocs.length)));
        for (Element voc : vocs) {
            list.addContent(voc);
        }
        return new Document(new Element("VocDom").addContent(list));
    }

    static Document five() throws Exception {
        // Five words with overlapping translations: ids 1 to 4 all include "groß", ids 3 and 4
        // also "hoch", and id 5 stands alone, to exercise the reverse merge.
        return chapter(AnswerCheckTest.voc(1, "big", "groß"), AnswerCheckTest.voc(2, "large", "groß"),
                AnswerCheckTest.voc(3, "tall", "groß", "hoch"), AnswerCheckTest.voc(4, "high", "hoch", "groß"),
                AnswerCheckTest.voc(5, "small", "klein"));
    }

    @Test
    public void restraintKeepsTheWordsFromVonToBis() throws Exception {
        SLPreferences.VocIdVon = 2;
        SLPreferences.VocIdBis = 4;
        ChapterVocs range = new ChapterVocs(five(), null, false);
        assertEquals(3, range.nofVocs);
        assertEquals(2, (int) range.VocList.get(0).ID);
        assertEquals(4, (int) range.VocList.get(2).ID);

        SLPreferences.VocIdBis = 0;
        // VocIdBis 0 switches the range off even though VocIdVon is still 2.
        assertEquals("no range: the whole lesson", 5, new ChapterVocs(five(), null, false).nofVocs);
        SLPreferences.VocIdVon = 0;
    }

    @Test
    public void reverseListMergesWordsThatShareAllTranslationsOfTheFirst() throws Exception {
        SLPreferences.VocIdVon = 0;
        // Reversed, big, large, tall and high merge under "groß" with four translations in id
        // order, since each of them includes groß, and small becomes "klein"; CurrNofVocs counts
        // the two resulting entries.
        ChapterVocs reverse = new ChapterVocs(five(), null, true);
        assertEquals(2, (int) reverse.CurrNofVocs);
        VocItem gross = reverse.VocList.get(0);
        assertEquals("groß", gross.Text);
        assertEquals(4, gross.nofTrans);
        assertEquals("high", gross.TransList.get(3).Text);
        assertEquals("klein", reverse.VocList.get(1).Text);

        // Here the first word, tall, has groß and hoch; big lacks hoch, so nothing merges and the
        // first entry's text joins both translations.
        ChapterVocs noMerge = new ChapterVocs(chapter(AnswerCheckTest.voc(3, "tall", "groß", "hoch"),
                AnswerCheckTest.voc(1, "big", "groß")), null, true);
        assertEquals("big lacks »hoch«", 2, noMerge.nofVocs);
        assertEquals("groß, hoch", noMerge.VocList.get(0).Text);
    }

    static Inventory owning(int daysAgo, String... skus) {
        Inventory inventory = new Inventory();
        for (String sku : skus) {
            inventory.mPurchaseMap.put(sku, new Purchase(sku, "GPA", System.currentTimeMillis() - daysAgo * 86400000L));
        }
        return inventory;
    }

    @Test
    public void validityDaysAddUpAndLicencesExpireAfterThem() throws Exception {
        SLPurchases purchases = new SLPurchases();
        // The two-SKU case expects the days of both licences summed to 183; an empty Inventory
        // yields 0.
        assertEquals(183, purchases.calculateValidityDays(owning(0, "liz.030t", "uliz.153t")));
        assertEquals(366, purchases.calculateValidityDays(owning(0, "lizenz1217")));
        assertEquals(0, purchases.calculateValidityDays(owning(0)));

        // Expiry for liz.030t falls between 29 and 31 days, and haveExpired sets the static
        // licenseExpired flag to match its result.
        assertFalse(purchases.haveExpired(owning(29, "liz.030t")));
        assertFalse(SLVokabelTrainer.licenseExpired);
        assertTrue(purchases.haveExpired(owning(31, "liz.030t")));
        assertTrue(SLVokabelTrainer.licenseExpired);
    }

    @Test
    public void onlyAnUnexpiredTrialMayBeUpgradedAndSubscriptionsAreRecognised() throws Exception {
        SLPurchases purchases = new SLPurchases();
        // liz.030t can be upgraded at 10 days but not at 40, and a liz.183t is refused as an
        // upgrade.
        assertTrue(purchases.checkUpgrade(owning(10, "liz.030t")));
        assertFalse(purchases.checkUpgrade(owning(40, "liz.030t")));
        assertFalse(purchases.checkUpgrade(owning(10, "liz.183t")));
        // A subscription SKU still counts as a subscription after 400 days, while a liz licence
        // does not count.
        assertTrue(purchases.isPurchaseSub(owning(400, "halbjahresabo3")));
        assertFalse(purchases.isPurchaseSub(owning(1, "liz.366t")));
    }

    @Test
    public void licenceStateDecidesWhoIsASubscriber() throws Exception {
        choose("1", "101");
        int before = server.received("subscription.php").size();
        // A 40-day-old trial is expired, so opening the chapters consumes it, reports it to
        // subscription.php and leaves the user a non-subscriber.
        own(40, "liz.030t");
        ActivityChapter chapter = chapters();
        assertFalse("expired trial", SLVokabelTrainer.isSubscriber);
        assertTrue("consumed", IabHelper.ownedPurchases.isEmpty());
        assertEquals("LicenseExpired", tracked("subscription.php", before + 1).get(before).get("Context"));
        assertEquals("liz.030t", server.received("subscription.php").get(before).get("Descr"));

        click(chapter, R.id.bt_trainer_normal);
        ActivityTrainerTrans trainer = follow(ActivityTrainerTrans.class);
        // The trainer shows the expiry notice and clears licenseExpired, which is what this waits
        // for; the notice's intent is then next in line.
        waitFor("expiry notice", () -> !SLVokabelTrainer.licenseExpired);
        Intent notice = next();
        assertEquals("expired", notice.getStringExtra("Purpose"));
        Activity msg = focused(Robolectric.buildActivity(ActivityMsgWithPurchaseDlg.class, notice).setup().get());
        assertEquals("Deine Premiumlizenz ist abgelaufen.", text(msg, R.id.tvCaption));
        assertTrue(trainer.RestOfVocs > 0);

        own(100, "liz.366t");
        // setSubscriptionStatus is called directly to recheck with a 100-day-old liz.366t, which
        // still counts as unexpired.
        new SLPurchases().setSubscriptionStatus(chapter);
        assertTrue("unexpired in-app licence", SLVokabelTrainer.isSubscriber);
    }

    static Document reply(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml));
    }

    @Test
    public void serverStatusDecidesBetweenDataAndTheErrorScreen() throws Exception {
        SLErrorHandling handling = new SLErrorHandling();
        Document ok = reply("<R><Status>OK</Status><StatusText/><nofEntries>0</nofEntries></R>");
        assertFalse(handling.CheckStatusforError(ok, ""));
        assertNull(ok.getRootElement().getChild("Status"));
        assertFalse("no status is fine too", handling.CheckStatusforError(reply("<R/>"), ""));

        assertTrue(handling.CheckStatusforError(reply("<R><Status>Error</Status><StatusText>kaputt</StatusText></R>"), ""));
        assertEquals(SLErrorHandling.ErrorType.SERVER, SLErrorHandling.errorType);
        assertEquals("kaputt", SLErrorHandling.errorText);
        assertTrue(handling.CheckStatusforError(reply("<R><Status>InvalidVC</Status><StatusText>alt</StatusText></R>"), ""));
        assertEquals(SLErrorHandling.ErrorType.INVALIDVC, SLErrorHandling.errorType);
        assertTrue(handling.CheckStatusforError(reply("<R><Status>Weird</Status></R>"), ""));
        assertEquals(SLErrorHandling.ErrorType.PROGRAMM, SLErrorHandling.errorType);
        // With no document, the raw reply text becomes the error text.
        assertTrue(handling.CheckStatusforError(null, "<html>500</html>"));
        assertEquals("<html>500</html>", SLErrorHandling.errorText);

        // Once a parse error is recorded through the static SetJDomError, even an OK reply reports
        // an error until errorType is reset, as resetApp does.
        SLErrorHandling.SetJDomError("bad xml");
        assertTrue("parse errors stick", handling.CheckStatusforError(ok, ""));
    }

    @Test
    public void unsentTrackingStaysCachedUntilTheServerTakesIt() throws Exception {
        choose("1", "101");
        start(ActivityMainBook.class);
        SLVokabelTrainer.chapTrackCache.add(new ChapterTrackItem("Trainer"));
        SLVokabelTrainer.errTrackCache.add(new ErrTrackItem("Test", "STAY", "NoInternet", ""));
        // The unreachable address makes both sends fail, so each cache keeps its single item.
        System.setProperty("vokabel.server", "http://127.0.0.1:1/");
        ActivityChapter.insertChapterCnt(new SLErrorHandling());
        ActivityError.insertErrTracking();
        assertEquals(1, SLVokabelTrainer.chapTrackCache.size());
        assertEquals(1, SLVokabelTrainer.errTrackCache.size());

        int chapters = server.received("inschapcnt.php").size();
        System.setProperty("vokabel.server", server.base());
        ActivityChapter.insertChapterCnt(new SLErrorHandling());
        ActivityError.insertErrTracking();
        // With the server back, the same calls send and empty both caches, and the chapter row
        // carries the CID chosen at the start.
        assertEquals(0, SLVokabelTrainer.chapTrackCache.size());
        assertEquals(0, SLVokabelTrainer.errTrackCache.size());
        assertEquals("101", server.received("inschapcnt.php").get(chapters).get("LogChapter"));
    }
}
