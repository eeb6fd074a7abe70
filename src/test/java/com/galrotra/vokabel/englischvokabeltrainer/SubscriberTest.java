/*
 * Tests the features reached after the licence check. Every test begins with chapterAsSubscriber,
 * which fails at once if the subscriber flag is not set. The grammar test answers whichever bottom
 * fragment the trainer shows until an intent for the end screen appears, skipping one choice
 * question so that the word must come again. The second test narrows the range to two words to pin
 * a typed question followed by a choice list. The offline test downloads the book, sets an
 * unreachable server address and still trains from the stored copy.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Jobs behind the licence check: grammar trainer (6) and offline mode (10). */
public class SubscriberTest extends AppTest {

    /**
     * Both helpers run before the flag is read, because isSubscriber is static state set as a side
     * effect of the licence check.
     */
    static ActivityChapter chapterAsSubscriber() throws Exception {
        own(10, "jahresabo3");
        choose("1", "0");
        ActivityChapter chapter = chapters();
        assertTrue(SLVokabelTrainer.isSubscriber);
        return chapter;
    }

    @Test
    public void grammarTrainerAsksChoiceAndTypedAttributesAndRepeatsWrongOnes() throws Exception {
        ActivityChapter chapter = chapterAsSubscriber();
        tapRow(chapter, R.id.lv_chapter, 0);
        click(chapter, R.id.bt_trainer_grammar);
        ActivityTrainerGrammar grammar = follow(ActivityTrainerGrammar.class);
        waitFor("first word", () -> grammar.CurrVoc != null);
        // The first chapter holds 8 words, the same count the translation tests expect.
        assertEquals(8, grammar.RestOfVocs);

        // wrong keeps the first word whose choice question is skipped; typed and chosen prove that
        // both kinds of question came up.
        String wrong = null;
        List<String> asked = new ArrayList<>();
        boolean typed = false, chosen = false;
        Intent end = null;
        // Each pass answers the fragment currently in fragment_holder, then waits and asks next();
        // the loop ends once next() returns an intent.
        while (end == null) {
            idle();
            focused(grammar);
            Fragment bottom = grammar.getFragmentManager().findFragmentById(R.id.fragment_holder);
            VocItem voc = grammar.CurrVoc;
            asked.add(voc.Text);
            if (bottom instanceof BottomResult) {
                assertEquals("Präge Dir Folgendes gut ein!", text(grammar, R.id.successText));
                // The result fragment goes on after an ACTION_UP on its grid at (5, 5); no
                // ACTION_DOWN is needed.
                bottom.getView().findViewById(R.id.gv_result)
                        .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            } else if (bottom instanceof BottomGrammarLong) {
                VocAttrItem attr = voc.VocAttrList.get(voc.VocAttrTestPos);
                assertTrue(text(grammar, R.id.successText).endsWith("?"));
                // The first choice question is skipped with ib_next, which makes it wrong. Every
                // later one is answered.
                if (wrong == null) {
                    wrong = voc.Text;
                    bottom.getView().findViewById(R.id.ib_next).performClick();
                } else {
                    ListView values = bottom.getView().findViewById(R.id.lv_grammar_long);
                    List<CAttrValItem> items = grammar.CustData.getAttrValList(attr.TypeID);
                    assertFalse("choices", items.isEmpty());
                    for (int i = 0; i < items.size(); i++) {
                        // Clicks the row whose value ID equals the expected ValueLong. With no
                        // match nothing is clicked, and the loop meets the same question again.
                        if (items.get(i).ID.equals(attr.ValueLong)) {
                            values.performItemClick(values.getAdapter().getView(i, null, values), i, i);
                        }
                    }
                    chosen = true;
                }
            } else {
                // Any other fragment is the typed field; setting the text is the whole answer,
                // with no button.
                VocAttrItem attr = voc.VocAttrList.get(voc.VocAttrTestPos);
                ((EditText) bottom.getView().findViewById(R.id.et_input)).setText(attr.ValueString);
                typed = true;
            }
            later(1000);
            end = next();
        }
        assertEquals(ActivityEnd.class.getName(), end.getComponent().getClassName());
        assertTrue(typed && chosen);
        // If wrong was never set, both indexes are -1 and this fails. A later last index proves
        // the word was asked at least twice.
        assertTrue("the wrong word came again", asked.lastIndexOf(wrong) > asked.indexOf(wrong));
        // Despite the miss, the score ends at 8/8.
        assertEquals("8/8 korrekt", text(grammar, R.id.tvSecLineLeft));
    }

    @Test
    public void aTypedQuestionIsFollowedByTheChoiceList() throws Exception {
        ActivityChapter chapter = chapterAsSubscriber();
        tapRow(chapter, R.id.lv_chapter, 0);
        // Vocabulary IDs 1001 to 1002 and chapter 101 are stored before the trainer starts, so
        // only those words are trained; mode 0 is MODE_PRIVATE.
        android.content.SharedPreferences prefs = chapter.getSharedPreferences(SLPreferences.FILENAME, 0);
        SLPreferences.putVocIdVon(prefs, 1001);
        SLPreferences.putVocIdBis(prefs, 1002);
        SLPreferences.putRestraintCID(prefs, 101);
        click(chapter, R.id.bt_trainer_grammar);
        ActivityTrainerGrammar grammar = follow(ActivityTrainerGrammar.class);
        waitFor("first word", () -> grammar.CurrVoc != null);
        idle();
        focused(grammar);
        Fragment typed = grammar.getFragmentManager().findFragmentById(R.id.fragment_holder);
        assertTrue("house and teacher ask the plural first", typed instanceof BottomGrammarString);
        ((EditText) typed.getView().findViewById(R.id.et_input)).setText(grammar.CurrVoc.VocAttrList.get(0).ValueString);
        // The verdict is shown right after the text is set, before any waiting.
        assertTrue(text(grammar, R.id.successText).startsWith("Richtig!"));
        later(1000);
        Fragment choice = grammar.getFragmentManager().findFragmentById(R.id.fragment_holder);
        assertTrue(choice instanceof BottomGrammarLong);
        // Two rows, one per answer to "Zählbar oder nicht?".
        assertEquals(2, ((ListView) choice.getView().findViewById(R.id.lv_grammar_long)).getAdapter().getCount());
        assertEquals("Zählbar oder nicht?", text(grammar, R.id.successText));
    }

    @Test
    public void offlineModeDownloadsTheBookAndTrainsWithoutTheServer() throws Exception {
        ActivityChapter chapter = chapterAsSubscriber();
        click(chapter, R.id.bt_offline);
        ActivityOffline offline = follow(ActivityOffline.class);
        waitFor("instructions", () -> text(offline, R.id.tv_anleitung).contains("Offlinebetrieb"));

        click(offline, R.id.bt_download);
        waitFor("download", () -> SLVokabelTrainer.offline);
        assertEquals(2, SLVokabelTrainer.VocDomStringList.size());

        // Points the setting at port 1 on loopback, which the test expects to be unreachable, so
        // the chapter list and words below must come from the download.
        System.setProperty("vokabel.server", "http://127.0.0.1:1/");
        ActivityChapter offlineChapter = follow(ActivityChapter.class);
        waitForList(offlineChapter, R.id.lv_chapter);
        assertEquals("offline", text(offlineChapter, R.id.tvFirstLineStatus));
        assertEquals("Onlinebetrieb", text(offlineChapter, R.id.bt_offline));
        // Row 1 is the second chapter; it still yields 8 words offline.
        tapRow(offlineChapter, R.id.lv_chapter, 1);
        click(offlineChapter, R.id.bt_trainer_normal);
        ActivityTrainerTrans trainer = follow(ActivityTrainerTrans.class);
        waitFor("word", () -> trainer.CurrVoc != null);
        assertEquals(8, trainer.RestOfVocs);
        assertFalse(trainer.isFinishing());

        // A second click on the same button leaves offline mode: the flag, the button label and
        // the empty status line all revert.
        click(offlineChapter, R.id.bt_offline);
        assertFalse(SLVokabelTrainer.offline);
        assertEquals("Offlinebetrieb", text(offlineChapter, R.id.bt_offline));
        assertEquals("", text(offlineChapter, R.id.tvFirstLineStatus));
    }

}
